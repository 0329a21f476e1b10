// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient connects to; O is the type of its options.
 */
public final class Api<O> {
    private final boolean signInRequired;

    /** Stand-in constructor: signInRequired APIs only connect with a Google account present. */
    public Api(boolean signInRequired) {
        this.signInRequired = signInRequired;
    }

    boolean isSignInRequired() {
        return signInRequired;
    }
}
