package com.appsflyer;

import android.util.Log;

/**
 * Stand-in for the attribution SDK's logger: messages go to the device log.
 */
public final class AFLogger {

    private AFLogger() {
    }

    public static void afDebugLog(String msg) {
        Log.d("AppsFlyer", msg);
    }
}
