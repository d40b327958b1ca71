/*
 * Checks that the app's string resources and manifest load under Robolectric with a plain
 * Application, and that the launcher intent resolves to the splash activity.
 */
package com.renlenex.gifsart;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestTest {
    @Test
    public void resourcesAndLauncherLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("All photos", context.getString(R.string.label_all_photos));
        // setPackage limits the query to this app's activities; if none match, get(0) below throws
        // and the test fails.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals("com.renlenex.gifsart.ui.activity.SplashActivity", found.get(0).activityInfo.name);
    }
}
