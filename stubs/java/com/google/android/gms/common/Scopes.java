// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common;

/**
 * OAuth scope strings.
 */
public final class Scopes {
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    private Scopes() {
    }
}
