// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common.api;

/**
 * One OAuth scope requested by a GoogleApiClient.
 */
public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
