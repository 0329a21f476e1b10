// Stand-in for Google Play services (auth): that SDK is not served by any public registry.
package com.google.android.gms.auth;

/**
 * A token request that cannot succeed.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
