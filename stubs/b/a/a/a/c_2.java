// Stand-in for Fabric, which starts crash reporting: writes the call to android.util.Log.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
    public static void a(Context context, com.crashlytics.android.a_2 kit) {
        Log.i("Fabric", "with " + kit.getClass().getSimpleName());
    }
}
