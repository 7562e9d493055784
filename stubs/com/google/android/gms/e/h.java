// Stand-in for Play services' Task: a task that has succeeded with its result; each listener hears
// it a second later on the main thread, as after a device's round trip to the server.
package com.google.android.gms.e;

import android.os.Handler;
import android.os.Looper;

public class h<T> {
    private final T result;

    public h(T result) {
        this.result = result;
    }

    /** Adds a completion listener. */
    public h<T> a(final c_2<T> listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.a(h.this);
            }
        }, 1000);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean b() {
        return true;
    }

    /** The result. */
    public T d() {
        return result;
    }

    /** The exception of a failed task; none here. */
    public Exception e() {
        return null;
    }
}
