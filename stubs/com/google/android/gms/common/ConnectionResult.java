// Stand-in for Google Play services' ConnectionResult (sign-in service, not reachable here).
package com.google.android.gms.common;

/**
 * This is empty here, while Play services' class carries an error code.
 */
public final class ConnectionResult {
}
