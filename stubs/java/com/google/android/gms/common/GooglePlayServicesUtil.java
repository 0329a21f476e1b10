// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability check; the stand-in services are always present.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, unlike the real check.
        return ConnectionResult.SUCCESS;
    }
}
