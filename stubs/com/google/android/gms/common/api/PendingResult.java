// Stand-in for Google Play services' PendingResult (sign-in service, not reachable here):
// the result is known at once, or never (null).
package com.google.android.gms.common.api;

public class PendingResult<R> {
    protected final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Without a result this never calls back, while Play services delivers one later.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        if (result != null) callback.onResult(result);
    }
}
