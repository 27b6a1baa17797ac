/* Stand-in for Google Play services (no registry serves it): only the members sapp calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
