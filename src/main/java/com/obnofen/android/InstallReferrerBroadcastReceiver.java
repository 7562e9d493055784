package com.obnofen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer from the platform, keeps it in preferences so a later launch can
 * read it, and relays it to a running MainActivity through an app-local broadcast.
 */
public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    private static TagLogger log = new TagLogger(InstallReferrerBroadcastReceiver.class);

    public void onReceive(Context context, Intent intent) {
        log.info("InstallReferrerBroadcastReceiver", "Received Broadcast");
        if (intent.hasExtra("referrer")) {
            String referrer = intent.getStringExtra("referrer");
            log.info("InstallReferrerBroadcastReceiver", referrer);
            PreferenceStore.putString(context, "referrer", referrer);
            // The text/plain type must match the IntentFilter registered in MainActivity.onStart,
            // or the relayed broadcast is not delivered.
            Intent receiverIntent = new Intent(AppConstants.INSTALL_REFERRER_ACTION);
            receiverIntent.putExtra(Intent.EXTRA_TEXT, referrer);
            receiverIntent.setType("text/plain");
            context.sendBroadcast(receiverIntent);
        }
        log.info("InstallReferrerBroadcastReceiver", "Processed Broadcast");
    }
}
