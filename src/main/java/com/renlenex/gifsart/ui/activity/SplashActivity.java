/*
 * Serves as the entry screen and checks for a request file left in the data directory under
 * StoragePaths. If the file is missing, unreadable or not valid JSON, the app falls back to
 * PhotoChooserActivity. Otherwise the JSON's "action" and the extras built from it go to
 * openTargetActivity, and the file is deleted only after that call returns. Deleting it there
 * means a request that fails to parse stays on disk.
 */
package com.renlenex.gifsart.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.renlenex.gifsart.R;

import java.io.File;

import garteto.util.FileUtils;
import garteto.util.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends HookActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void handleIntent() {
        // The work is posted with a 5 ms delay instead of running inline in handleIntent, so it
        // runs in a later message-queue pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // read data from file
                File inputFile = new File(StoragePaths.dataDir, ".data_from_renlenex");
                if(!inputFile.exists()) {
                    goToPhotoChooser();
                    return;
                }
                String fileText = FileUtils.readFileText(inputFile);
                if(fileText == null) {
                    goToPhotoChooser();
                    return;
                }
                try {
                    JSONObject data = new JSONObject(fileText);
                    String action = data.getString("action");
                    Bundle extrasBundle = buildExtrasBundle(data);
                    openTargetActivity(action, extrasBundle);
                    // Deletion happens after the target activity is opened, so the same request is
                    // not handled again on the next launch.
                    inputFile.delete();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                goToPhotoChooser();
            }
        }, 5);
    }

    private void goToPhotoChooser() {
        Intent intent = new Intent(this, PhotoChooserActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Copies only the keys that are present, as strings, plus "sources" as a long array. For
     * example, {"file-key":"k","sources":[3,7]} produces file-key="k" and sources=[3,7]. If a
     * value fails to convert, the keys copied before the error stay in the returned bundle and the
     * rest are skipped.
     */
    private Bundle buildExtrasBundle(JSONObject data) {
        Bundle bundle = new Bundle();
        try {
            if(data.has("source-app-package")) {
                bundle.putString("source-app-package", data.getString("source-app-package"));
            }
            if(data.has("content-type")) {
                bundle.putString("content-type", data.getString("content-type"));
            }
            if(data.has("file-key")) {
                bundle.putString("file-key", data.getString("file-key"));
            }
            if(data.has("reply-to-ok")) {
                bundle.putString("reply-to-ok", data.getString("reply-to-ok"));
            }
            if(data.has("reply-to-cancel")) {
                bundle.putString("reply-to-cancel", data.getString("reply-to-cancel"));
            }
            if(data.has("cancel-data")) {
                bundle.putString("cancel-data", data.getString("cancel-data"));
            }
            if(data.has("sources")) {
                JSONArray sources = data.getJSONArray("sources");
                long[] sourcesArr = new long[sources.length()];
                for(int i = 0; i < sources.length(); i++) {
                    sourcesArr[i] = sources.getLong(i);
                }
                bundle.putLongArray("sources", sourcesArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
