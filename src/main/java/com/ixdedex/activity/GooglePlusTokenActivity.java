/*
 * Obtains an OAuth2 access token for the scopes named in the starting intent. It returns the token
 * as ARG_ACCESS_TOKEN with RESULT_OK; every failure path ends with RESULT_CANCELED. onCreate
 * builds a GoogleApiClient with the Plus API and those scopes, and onStart connects it. If no
 * sign-in was needed, the first onConnected revokes earlier access and reconnects. Later
 * connections run getAccessTokenAndLogin: a background task fetches the token through
 * GoogleAuthUtil, and validateAccessTokenAndLogin posts it to a token-info URL before returning
 * it. The needsSignIn and revokedAccess flags, shared by the callbacks, choose the branch. onStop
 * cancels the task, the connection and pending HTTP requests.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.fragment.ProgressDialogFragment;
import com.ixdedex.model.Client;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class GooglePlusTokenActivity extends FragmentActivity {

    /**
     * Result extra under which the validated token is returned; GoogleLinkingActivity reads it
     * from here.
     */
    public static final String ARG_ACCESS_TOKEN = "com.ixdedex.ACCESS_TOKEN";

    private static final String LOG_TAG = GooglePlusTokenActivity.class.getSimpleName();
    /**
     * Request code for the sign-in resolution started in onConnectionFailed.
     */
    private static final int REQUEST_CODE_RESOLVE_FAILURE = 1;

    private static final String DIALOG_PROGRESS = "dialog-progress";

    /**
     * Intent extra holding the scope URI list; both factory methods set it and onCreate reads it.
     */
    private static final String REQUESTED_SCOPES = "requested-scopes";

    private GoogleApiClient apiClient;
    /**
     * Kept so onStop can cancel a running token fetch; onPostExecute clears it.
     */
    private AsyncTask getAccessTokenTask;
    private ArrayList<String> requestedScopeUris;

    private AsyncHttpClient httpClient;

    /**
     * Scope URIs used by the factory methods: SKYJAM alone for linking, and USERINFO_EMAIL
     * together with PLUS_LOGIN for login.
     */
    private static final String SKYJAM = "https://www.googleapis.com/auth/skyjam.ixdedex_user_data_import";
    private static final String USERINFO_EMAIL = "https://www.googleapis.com/auth/userinfo.email";

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        // Set while the connection is suspended; the client then connects again by itself.
        private boolean suspended = false;

        @Override
        public void onConnected(Bundle connectionHint) {
            if (!suspended) {
                final GooglePlusTokenActivity activity = GooglePlusTokenActivity.this;
                // Revocation happens at most once per activity instance, because revokedAccess is
                // never cleared. After a sign-in resolution it is skipped entirely, since
                // needsSignIn is then set.
                if (!needsSignIn && !revokedAccess) {
                    // Revoke any previous grant first, then reconnect and fetch a token
                    Plus.AccountApi.clearDefaultAccount(apiClient);
                    PendingResult<Status> result = Plus.AccountApi.revokeAccessAndDisconnect(apiClient);
                    result.setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Disconnecting and connecting again forces a fresh onConnected call.
                            apiClient.disconnect();
                            apiClient.connect();
                        }
                    });
                    // Set at once rather than in onResult, so the connection opened by onResult
                    // lands in the token branch.
                    activity.revokedAccess = true;
                } else {
                    activity.getAccessTokenAndLogin();
                }
            } else {
                // Connected again after a suspension: the first connect already ran, so the
                // flow goes on with the token.
                suspended = false;
                GooglePlusTokenActivity.this.getAccessTokenAndLogin();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            suspended = true;
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            GooglePlusTokenActivity activity = GooglePlusTokenActivity.this;
            // Only SIGN_IN_REQUIRED is resolved through the resolution UI; every other error code
            // ends with RESULT_CANCELED. needsSignIn is set first, so the next onConnected fetches
            // a token without revoking.
            if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
                needsSignIn = true;

                try {
                    result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_FAILURE);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(LOG_TAG, "Unable to startResolutionForResult", e);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };
    private boolean needsSignIn = false;
    private boolean revokedAccess = false;

    /**
     * Login scopes: PLUS_LOGIN plus the email scope.
     */
    public static Intent newLoginIntent(Context context) {
        ArrayList<String> loginScopes = new ArrayList<>();
        loginScopes.add(Scopes.PLUS_LOGIN);
        loginScopes.add(USERINFO_EMAIL);

        Intent intent = new Intent(context, GooglePlusTokenActivity.class);
        intent.putStringArrayListExtra(REQUESTED_SCOPES, loginScopes);
        return intent;
    }

    /**
     * Linking requests only the SKYJAM scope.
     */
    public static Intent newGoogleLinkingIntent(Context context) {
        ArrayList<String> loginScopes = new ArrayList<>();
        loginScopes.add(SKYJAM);

        Intent intent = new Intent(context, GooglePlusTokenActivity.class);
        intent.putStringArrayListExtra(REQUESTED_SCOPES, loginScopes);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
                .addApi(Plus.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener);

        Intent intent = getIntent();
        // The extra is iterated without a null check, so the activity must be started through
        // newLoginIntent or newGoogleLinkingIntent.
        requestedScopeUris = intent.getStringArrayListExtra(REQUESTED_SCOPES);
        for (String uri : requestedScopeUris) {
            Scope scope = new Scope(uri);
            builder.addScope(scope);
        }
        apiClient = builder.build();
        httpClient = new AsyncHttpClient();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the resolution, OK reconnects so onConnected runs and CANCELED gives up. Any other
        // result code is ignored.
        if (requestCode == REQUEST_CODE_RESOLVE_FAILURE) {
            if (resultCode == RESULT_OK) {
                apiClient.connect();
            } else if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the stopped state shows the dialog again and
        // reconnects.
        showProgressDialog();
        apiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getAccessTokenTask != null) {
            getAccessTokenTask.cancel(true);
        }
        apiClient.disconnect();
        httpClient.cancelRequests(this, true);
    }

    /**
     * The account name is read on the main thread from the connected client before the background
     * work starts.
     */
    private void getAccessTokenAndLogin() {
        final Context context = MainApplication.getInstance();
        final String accountName = Plus.AccountApi.getAccountName(apiClient);

        getAccessTokenTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] voids) {
                // Builds "oauth2:" followed by each scope with a leading space. For example,
                // scopes a and b give "oauth2: a b".
                String scopeStr = "oauth2:";
                for (String uri : requestedScopeUris) {
                    scopeStr += " " + uri;
                }
                try {
                    // getToken blocks on the network, which is why it runs in doInBackground.
                    return GoogleAuthUtil.getToken(context, accountName, scopeStr);
                } catch (IOException | UserRecoverableAuthException e) {
                    return e;
                } catch (GoogleAuthException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // Cleared so onStop does not try to cancel a task that has already finished.
                getAccessTokenTask = null;
                if (o instanceof String) {
                    String token = (String)o;
                    validateAccessTokenAndLogin(token);
                } else if (o instanceof Throwable) {
                    // Any exception, recoverable ones included, ends the activity with
                    // RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
        getAccessTokenTask.execute();
    }

    /**
     * Posts the token as access_token to the URL from resources. Any successful JSON response
     * counts as valid, and the token is returned to the caller.
     */
    private void validateAccessTokenAndLogin(final String accessToken) {
        Log.i(LOG_TAG, "Validating token");
        String url = getString(R.string.google_token_info_url);
        RequestParams params = new RequestParams();
        params.put("access_token", accessToken);

        httpClient.post(this, url, params, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseData) {
                Intent data = new Intent();
                data.putExtra(ARG_ACCESS_TOKEN, accessToken);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Log.e(LOG_TAG, "Unable to validate access token: " + throwable);
                // A rejected token is invalidated, the default account cleared and the client
                // reconnected. onConnected then takes the token branch again because
                // revokedAccess is already set, and fetches a new token.
                resetAndRetryLogin(accessToken);
            }
        });
    }

    /**
     * True only when Google Play services report SUCCESS on this device.
     */
    public static boolean isSupported(Context context) {
        int checkPlayResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return checkPlayResult == ConnectionResult.SUCCESS;
    }

    /**
     * invalidateToken drops the token from the auth cache, so the next getToken returns a new one.
     * The disconnect and connect then trigger onConnected again.
     */
    protected void resetAndRetryLogin(String accessToken) {
        GoogleAuthUtil.invalidateToken(this, accessToken);
        Plus.AccountApi.clearDefaultAccount(apiClient);
        apiClient.disconnect();
        apiClient.connect();
    }

    protected void showProgressDialog() {
        // Shown under DIALOG_PROGRESS, the tag that hideProgressDialog looks up.
        DialogFragment dialogFragment = ProgressDialogFragment.newInstance(this, R.string.dialog_login_in_progress);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_PROGRESS);
    }

    protected void hideProgressDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(DIALOG_PROGRESS);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }
}
