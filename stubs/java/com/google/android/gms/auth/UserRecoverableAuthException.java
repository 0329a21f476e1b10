// Stand-in for Google Play services (auth): that SDK is not served by any public registry.
package com.google.android.gms.auth;

/**
 * A token request the user could fix; the stand-in never needs user action, so never throws it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    /**
     * This exception carries no Intent, unlike Play services' getIntent().
     */
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
