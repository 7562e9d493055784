// Stand-in for Firebase's FirebaseInstanceId: one token per install, made on this machine and kept
// in the app's preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.e.h;

import java.util.UUID;

public class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("firebase_instance_id", 0);
    }

    public static FirebaseInstanceId getInstance() {
        // Firebase finds the application by itself; so does the stand-in.
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    /** The instance id task. */
    public h<a_2> d() {
        return new h<a_2>(new a_2(e()));
    }

    /** The token, made on first use. */
    public String e() {
        synchronized (FirebaseInstanceId.class) {
            String token = store.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                store.edit().putString("token", token).commit();
            }
            return token;
        }
    }
}
