/*
 * Handles install-referrer broadcasts. When the action is the Play Store INSTALL_REFERRER action
 * and the intent carries a non-empty "referrer" extra, the value is saved under the key "referrer"
 * in the private "ZalsaRex" preferences. Every intent, null included, is then passed on to
 * CampaignTrackingReceiver.
 */
package com.zalsarex.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ZalsaRexCampaignTrackingReceiver extends CampaignTrackingReceiver {

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context the Context
     * @param intent  the Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.d("Analytics", "received null intent");
        } else {
            String referrer = intent.getStringExtra("referrer");
            String action = intent.getAction();

            // Both checks must pass. A referrer on any other action, or an empty referrer on this
            // action, is only forwarded to the superclass and is not saved.
            if ("com.android.vending.INSTALL_REFERRER".equals(action) && !TextUtils.isEmpty(referrer)) {
                Log.d("Analytics", "referrer: " + referrer);
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        "ZalsaRex",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("referrer", referrer);
                // apply() queues the write in the background instead of blocking onReceive. A
                // later referrer overwrites the earlier one.
                editor.apply();
            }
        }
        super.onReceive(context, intent);
    }

}
