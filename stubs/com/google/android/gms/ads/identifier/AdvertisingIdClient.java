// Stand-in for Play services' AdvertisingIdClient: one id per install, made on this machine and kept
// in the app's preferences; limit-ad-tracking is off.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences store = context.getSharedPreferences("advertising_id", 0);
        synchronized (AdvertisingIdClient.class) {
            String id = store.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                store.edit().putString("id", id).commit();
            }
            return new Info(id, false);
        }
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
