// Stand-in for Play services' OnCompleteListener: hears a finished task.
package com.google.android.gms.e;

public interface c_2<T> {
    void a(h<T> task);
}
