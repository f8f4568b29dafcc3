package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, which no registry serves: log messages
 * go to the device log.
 */
public final class Crashlytics {

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
