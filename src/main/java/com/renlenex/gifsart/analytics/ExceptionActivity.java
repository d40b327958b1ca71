/*
 * Shows a full-screen crash screen for the throwable that CrashReportHandler passes in. It builds
 * a CrashLog from the intent extra and keeps it through the saved-instance bundle when the
 * activity is recreated. Unless the crash_report_confirm manifest metadata is true, it also
 * uploads the log on a background thread. The send button opens an email app with device details
 * and the crash details, and the skip button returns to PhotoChooserActivity. The class is
 * abstract but declares no abstract methods, so a subclass only has to exist.
 */
package com.renlenex.gifsart.analytics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.renlenex.analytics.exception.CrashLog;
import com.renlenex.analytics.exception.CrashReporter;
import com.renlenex.gifsart.R;
import com.renlenex.gifsart.ui.activity.PhotoChooserActivity;

import garteto.util.NetworkUtils;
import garteto.analytics.GsonFactory;

public abstract class ExceptionActivity extends Activity {

    private CrashLog crashLog;
    /**
     * False means the crash is uploaded without asking. The value is set from manifest metadata in
     * onCreate.
     */
    private boolean confirmException = false;
    private String supportEmail = "help@mail.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        // Missing metadata reads as false, so automatic upload is the default.
        Boolean confirmExceptionBoolean = readBooleanMetaData(this, "crash_report_confirm");
        if (confirmExceptionBoolean != null) {
            confirmException = confirmExceptionBoolean;
        }
        Log.e("ExceptionActivity - ", "onCreate: " + confirmExceptionBoolean);
        setContentView(R.layout.activity_exception);
        // The crash is read from the intent only on first creation. After recreation, e.g. on
        // rotation, the saved CrashLog is restored instead of being rebuilt.
        if (savedInstanceState == null) {
            readCrashFromIntent(intent);
        } else {
            crashLog = savedInstanceState.getParcelable("crash_log");
        }
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport();
            }
        });
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExceptionActivity.this, PhotoChooserActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                // PhotoChooserActivity in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // The savedInstanceState check stops a recreated screen from uploading the same crash a
        // second time.
        if (!confirmException && savedInstanceState == null) {
            // reportCrash waits after sending, so it runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportCrash();
                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the log after recreation without rebuilding it from
        // the intent.
        outState.putParcelable("crash_log", crashLog);
    }

    private void readCrashFromIntent(Intent intent) {
        // The cast expects the extra under EXCEPTION to be a Throwable, which is how
        // CrashReportHandler stores it.
        Throwable e = (Throwable) intent.getSerializableExtra("EXCEPTION");
        crashLog = CrashLog.create(getApplicationContext(), e, false);
        crashLog.attachThrowable(e, false);
    }

    public void sendReport() {
        // With no network connection the button does nothing and shows the user no message.
        if (NetworkUtils.isNetworkAvailable(this)) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                Resources resources = this.getResources();
                StringBuilder buffer = new StringBuilder(resources.getString(R.string.describe_steps)).append("\n")
                        .append(resources.getString(R.string.app_ver)).append(crashLog.getAppVersion()).append("\n")
                        .append(resources.getString(R.string.android_ver)).append(crashLog.getAndroidVersion()).append("\n")
                        .append(resources.getString(R.string.pack)).append(crashLog.getPackageName()).append("\n")
                        .append(resources.getString(R.string.model)).append(crashLog.getModel()).append("\n").append("\n")
                        .append(getResources().getString(R.string.details)).append("\n")
                        .append(crashLog.getDetails());

                // The message/rfc822 type targets apps that handle email messages.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                i.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.email_subject) + " GIFSART " + crashLog.getAppVersion());
                i.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.msg_doesnt_have_email), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void reportCrash() {
        // Sends the log, writes it as JSON to the debug log, and then waits five seconds. An
        // interrupt only prints its stack trace and ends the wait early.
        CrashReporter.sendCrashLog(crashLog);
        String s = GsonFactory.getGson().toJson(crashLog);
        Log.d("ExceptionActivity - ", s);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Object readMetaData(Context context, String meta) {
        Object value = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the package name is not found, value stays null, and readBooleanMetaData turns
            // that into false.
            value = info.metaData.get(meta);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return value;
    }

    public Boolean readBooleanMetaData(Context appContext, String meta) {
        Object value = readMetaData(appContext, meta);
        // A missing key becomes false. A stored value must be a Boolean for the cast below to
        // succeed.
        value = value == null ? false : value;
        return (Boolean) value;
    }
}
