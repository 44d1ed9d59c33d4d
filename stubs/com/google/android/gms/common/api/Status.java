// Stand-in for Google Play services' Status (sign-in service, not reachable here).
package com.google.android.gms.common.api;

/**
 * This is empty here, while Play services' Status carries a code and isSuccess.
 */
public final class Status {
}
