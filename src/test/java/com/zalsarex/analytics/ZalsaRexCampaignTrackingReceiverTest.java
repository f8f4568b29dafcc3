/*
 * Sends referrer broadcasts to the app's own package and checks what
 * ZalsaRexCampaignTrackingReceiver writes under "referrer" in the "ZalsaRex" preferences. An
 * install-referrer broadcast with a non-empty referrer is stored exactly as given; an empty
 * referrer, another action or a null intent leaves the key absent.
 */
package com.zalsarex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZalsaRexCampaignTrackingReceiverTest {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("ZalsaRex", Context.MODE_PRIVATE);

    @Test
    public void installReferrerBroadcastStoresReferrer() {
        send(INSTALL_REFERRER, "utm_source=a&utm_medium=b");
        assertEquals("utm_source=a&utm_medium=b", prefs.getString("referrer", null));
    }

    @Test
    public void emptyReferrerOrOtherActionStoresNothing() {
        send(INSTALL_REFERRER, "");
        send("com.example.OTHER", "utm_source=a");
        // Calling onReceive directly skips any intent filter the broadcast passes through, so
        // these two lines check that the receiver itself ignores another action and a null intent.
        new ZalsaRexCampaignTrackingReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", "x"));
        new ZalsaRexCampaignTrackingReceiver().onReceive(app, null);
        assertFalse(prefs.contains("referrer"));
    }

    private void send(String action, String referrer) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Broadcasts are delivered through the main looper, so idling it runs onReceive before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
