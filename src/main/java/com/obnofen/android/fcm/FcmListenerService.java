/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed registration token is saved under
 * "FCM_TOKEN" in PreferenceStore and announced by an app-wide broadcast, while incoming messages
 * are only logged.
 */
package com.obnofen.android.fcm;

import android.content.Intent;
import android.util.Log;

import com.obnofen.android.AppConstants;
import com.obnofen.android.PreferenceStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PreferenceStore.putString(this, "FCM_TOKEN", token);
        Log.e("UPDATED TOKEN", token);
        // The broadcast Intent carries only the action and no token extra; it is sent after the
        // token was passed to PreferenceStore.
        getApplicationContext().sendBroadcast(new Intent(AppConstants.FCM_TOKEN_UPDATED_ACTION));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FcmListenerService", "From: " + remoteMessage.getFrom());

        // Data and notification parts are checked separately, since a message may carry either,
        // both or neither.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FcmListenerService", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("FcmListenerService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
