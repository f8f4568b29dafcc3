package com.appsflyer;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's core, holding only the members that its deep-link callback
 * calls: the listener, the SDK's own preference store and the hand-over to the listener.
 */
public final class AppsFlyerLibCore {
    static final String PREFS_NAME = "appsflyer-data";

    public static AppsFlyerConversionListener attributionListener;

    private AppsFlyerLibCore() {
    }

    static void access$4100(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static void access$4200(Map<String, String> data) {
        if (attributionListener != null) {
            attributionListener.onAppOpenAttribution(data);
        }
    }
}
