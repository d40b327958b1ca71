package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: logs each hit it is given under the tag "Tracker".
 */
public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", "send " + params);
    }
}
