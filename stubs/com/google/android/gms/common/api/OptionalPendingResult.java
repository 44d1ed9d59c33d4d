// Stand-in for Google Play services' OptionalPendingResult (sign-in service, not reachable here).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return result != null;
    }

    /**
     * This gives null when not done, while Play services throws instead.
     */
    public R get() {
        return result;
    }
}
