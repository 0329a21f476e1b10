// Stand-in for Google Play services (plus): that SDK is not served by any public registry.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The Plus API, which signs in with a Google account, and its account calls.
 */
public final class Plus {
    public static final Api<Void> API = new Api<>(true);

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        public static String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            client.clearDefaultAccount();
        }

        public static PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.clearDefaultAccount();
            client.disconnect();
            // Clears the account locally and always reports success; nothing is revoked with
            // Google.
            return new PendingResult<>(new Status(0));
        }
    }
}
