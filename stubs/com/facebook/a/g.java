// Stand-in for Facebook's AppEventsLogger.activateApp: writes the call to android.util.Log.
package com.facebook.a;

import android.app.Application;
import android.util.Log;

public class g {
    public static void a(Application application) {
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
