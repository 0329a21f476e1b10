// Stand-in for Google Play services (auth): that SDK is not served by any public registry.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * Hands out OAuth tokens made from the account and scope, for Google accounts on the device.
 * The stand-in API server accepts tokens with the "standin-google:" prefix.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // This works on any thread, while Play services throws IllegalStateException on the main
        // thread.
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // Handed-out tokens are cached per account and scope until invalidated.
                AccountManager accounts = AccountManager.get(context);
                String token = accounts.peekAuthToken(account, scope);
                if (token == null) {
                    token = "standin-google:" + accountName + ":" + scope;
                    accounts.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** Drops the token from the cache, so the next getToken hands out a new one. */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
