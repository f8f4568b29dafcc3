/*
 * Handles the result of a deep link attribution request: on success it merges the returned values
 * into the given map, stores it as JSON under deeplinkAttribution and passes it to
 * AppsFlyerLibCore; on failure it stores the unmerged map and reports the error to the attribution
 * listener.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.DeepLinkAttributionRequest;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements DeepLinkAttributionRequest.Callback {
    private Map<String, String> attributionData;
    private WeakReference<Context> contextRef;

    AppsFlyerLibCore$9(Map<String, String> data, WeakReference<Context> reference) {
        this.attributionData = data;
        this.contextRef = reference;
    }

    @Override
    public final void onSuccess(Map<String, String> result) {
        // Returned entries overwrite the constructor's map in place, so {a:1} merged with {a:2,
        // b:3} becomes {a:2, b:3}.
        Iterator<String> iterator = result.keySet().iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            this.attributionData.put(key, result.get(key));
        }

        this.cacheDeeplinkAttribution(this.attributionData);
        AppsFlyerLibCore.access$4200(this.attributionData);
    }

    @Override
    public final void onFailure(String error) {
        // Without a registered listener nothing is cached or reported.
        if (AppsFlyerLibCore.attributionListener != null) {
            this.cacheDeeplinkAttribution(this.attributionData);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + error);
            AppsFlyerLibCore.attributionListener.onAttributionFailure(error);
        }

    }

    // Stores the attribution data as JSON while the context is still alive.
    private void cacheDeeplinkAttribution(Map<String, String> data) {
        // The context is held weakly, so once it is collected the write is skipped.
        if (this.contextRef.get() != null) {
            AppsFlyerLibCore.access$4100(this.contextRef.get(), "deeplinkAttribution", new JSONObject(data).toString());
        }

    }
}
