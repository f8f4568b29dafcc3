package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's listener type, with the calls that reach it.
 */
public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
