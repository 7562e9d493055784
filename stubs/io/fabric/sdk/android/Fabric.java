// Stand-in for Fabric, which starts crash reporting: writes the call to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics kit) {
        Log.i("Fabric", "with " + kit.getClass().getSimpleName());
    }
}
