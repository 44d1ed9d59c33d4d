// Stand-in for Google Play services' ResultCallback (sign-in service, not reachable here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
