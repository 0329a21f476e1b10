// Stand-in for Google Play services (cast): that SDK is not served by any public registry.
package com.google.android.gms.cast;

/**
 * Media route control categories for cast receivers.
 */
public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
