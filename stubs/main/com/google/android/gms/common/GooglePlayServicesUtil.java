/* Stand-in for Google Play services (no registry serves it): only the members sapp calls. */
package com.google.android.gms.common;

import android.content.Context;

/** Play services are always available here. */
public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Any non-success code counts here; the real one accepts only some.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }
}
