// Stand-in for Play services' Task: a task that has succeeded with its result; each listener hears
// it a second later on the main thread, as after a device's round trip to the server.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        }, 1000);
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    /** None here, as the task always succeeds. */
    public Exception getException() {
        return null;
    }
}
