/*
 * Replaces the default handling of uncaught exceptions. On any crash it deletes two WebView
 * databases if the error is an SQLite error, opens the given report activity with the throwable
 * attached, and then kills the process.
 */
package com.renlenex.gifsart.analytics;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Process;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Class<? extends Object> reportActivity;

    public CrashReportHandler(Context context, Class<? extends Object> reportActivity) {
        this.context = context;
        this.reportActivity = reportActivity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        clearCorruptDatabases(throwable);
        throwable.printStackTrace();
        Intent intent = new Intent(context, reportActivity);
        // The throwable is sent as a Serializable extra under EXCEPTION, the key that
        // ExceptionActivity reads back.
        intent.putExtra("EXCEPTION", throwable);
        // Needed because the context passed in here is the Application, not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The kill comes after startActivity, since nothing in this process runs once it is
        // called.
        Process.killProcess(Process.myPid());
    }

    public void clearCorruptDatabases(Throwable throwable) {
        // SQLiteException is the parent of the other two types, so any SQLite error triggers the
        // deletion.
        if (throwable instanceof SQLiteDatabaseCorruptException || throwable instanceof SQLiteDiskIOException || throwable instanceof SQLiteException) {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        }
    }
}
