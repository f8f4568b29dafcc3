/*
 * Checks the deep-link attribution callback built from a starting data map and a weak reference to
 * the application. Each test either installs the static listener on AppsFlyerLibCore or leaves it
 * unset, then inspects what reached the listener and what landed in the SDK's preference file
 * under "deeplinkAttribution". tearDown clears the static listener so one test's listener cannot
 * leak into the next.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAttributionCallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sdkPrefs = app.getSharedPreferences(AppsFlyerLibCore.PREFS_NAME, Context.MODE_PRIVATE);
    /**
     * Copied into a HashMap so the map is mutable; the success test expects the result laid over
     * these entries, with is_first turning from false to true.
     */
    private final Map<String, String> data = new HashMap<>(Map.of("af_dp", "x", "is_first", "false"));
    private final AppsFlyerLibCore$9 callback = new AppsFlyerLibCore$9(data, new WeakReference<>(app));
    private Map<String, String> opened;
    private String failure;

    @After
    public void tearDown() {
        AppsFlyerLibCore.attributionListener = null;
    }

    @Test
    public void successMergesResultCachesItAndTellsListener() throws Exception {
        listen();
        callback.onSuccess(Map.of("is_first", "true", "campaign", "c"));

        Map<String, String> merged = Map.of("af_dp", "x", "is_first", "true", "campaign", "c");
        assertEquals(merged, opened);
        JSONObject cached = new JSONObject(sdkPrefs.getString("deeplinkAttribution", null));
        // Three keys, not four: is_first is in both maps and the result's value "true" wins over
        // the starting "false".
        assertEquals(3, cached.length());
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            assertEquals(entry.getValue(), cached.getString(entry.getKey()));
        }
    }

    @Test
    public void failureReachesListenerAndCachesData() throws Exception {
        listen();
        callback.onFailure("boom");
        assertEquals("boom", failure);
        // On failure the starting data itself is cached, so af_dp still reads "x".
        assertEquals("x", new JSONObject(sdkPrefs.getString("deeplinkAttribution", null)).getString("af_dp"));
    }

    /**
     * With no listener set, a failure leaves the preferences without the key, unlike the failure
     * test that installs one.
     */
    @Test
    public void failureWithoutListenerStoresNothing() {
        callback.onFailure("boom");
        assertFalse(sdkPrefs.contains("deeplinkAttribution"));
    }

    private void listen() {
        AppsFlyerLibCore.attributionListener = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                opened = attributionData;
            }

            @Override
            public void onAttributionFailure(String error) {
                failure = error;
            }
        };
    }
}
