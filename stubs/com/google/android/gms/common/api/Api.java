// Stand-in for Google Play services' Api (sign-in service, not reachable here).
package com.google.android.gms.common.api;

/**
 * This is empty here, while Play services' Api has a name and a client builder.
 */
public final class Api<O> {
}
