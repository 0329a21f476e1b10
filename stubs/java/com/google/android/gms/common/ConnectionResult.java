// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Why a GoogleApiClient failed to connect. SIGN_IN_REQUIRED is resolved by letting the user pick
 * or add a Google account.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Starts the platform account chooser for Google accounts; the caller reconnects on
     * RESULT_OK. Starts nothing for other errors or when the activity is finishing.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (errorCode == SIGN_IN_REQUIRED && !activity.isFinishing()) {
            activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[] {GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, false, null, null,
                    null, null), requestCode);
        }
    }
}
