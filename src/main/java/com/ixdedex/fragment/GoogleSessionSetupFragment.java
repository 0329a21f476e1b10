/*
 * Signs the user in with a Google account: it starts GooglePlusTokenActivity to get a token and
 * passes that token to a GooglePlusSessionManager login. The activity is started through the
 * parent fragment under REQUEST_CODE_TOKEN. A RESULT_OK reply to that code stores the token extra
 * and calls setupSession. The SessionManager callbacks onStart, onSuccess and onError disable and
 * re-enable the login button and the loginInProgress flag around the request. The token is kept in
 * the saved instance state so a recreated fragment can still set up the session.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixdedex.R;
import com.ixdedex.activity.GooglePlusTokenActivity;
import com.ixdedex.model.Session;
import com.ixdedex.session.GooglePlusSessionManager;
import com.ixdedex.session.SessionManager;

public class GoogleSessionSetupFragment extends SessionSetupFragment {

    private static final String LOG_TAG = GoogleSessionSetupFragment.class.getSimpleName();
    private static final String ARG_ACCESS_TOKEN = "com.ixdedex.ACCESS_TOKEN";

    /**
     * onActivityResult matches this code to recognise the token activity's reply.
     */
    private static final int REQUEST_CODE_TOKEN = 1;

    private String accessToken;
    /**
     * Blocks doLogin while a login request is running.
     */
    private boolean loginInProgress = false;

    public static GoogleSessionSetupFragment newInstance() {
        return new GoogleSessionSetupFragment();
    }

    public GoogleSessionSetupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            accessToken = savedInstanceState.getString(ARG_ACCESS_TOKEN);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_with_google, container, false);

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doLogin();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null; onCreate then restores null.
        outState.putString(ARG_ACCESS_TOKEN, accessToken);
    }

    private void doLogin() {
        if (!loginInProgress) {
            final Intent intent = GooglePlusTokenActivity.newLoginIntent(getActivity());
            // Started from the parent fragment, so the reply is delivered to the parent's
            // onActivityResult.
            getParentFragment().startActivityForResult(intent, REQUEST_CODE_TOKEN);
        }
    }

    private void startLoginProcess() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.login).setEnabled(false);
        }
        loginInProgress = true;
    }

    private void endLoginProcess() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.login).setEnabled(true);
        }
        loginInProgress = false;
    }

    @Override
    protected DialogFragment newProgressDialogFragment() {
        return ProgressDialogFragment.newInstance(getActivity(), R.string.dialog_login_in_progress);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and cancelled or failed results, are ignored and leave the token
        // unchanged.
        if (requestCode == REQUEST_CODE_TOKEN && resultCode == Activity.RESULT_OK) {
            // The token must be stored before setupSession, which throws while it is null.
            accessToken = data.getStringExtra(GooglePlusTokenActivity.ARG_ACCESS_TOKEN);
            setupSession();
        }
    }

    @Override
    protected void setupSession() {
        if (accessToken == null) {
            throw new IllegalStateException("Unable to set up session without access token");
        }

        GooglePlusSessionManager sessionManager = new GooglePlusSessionManager();
        // The terms-of-service version and handler are inherited from SessionSetupFragment.
        sessionManager.login(accessToken, getTosVersion(), getTosSessionManagerHandler());
    }

    /**
     * True only when Google Play services report SUCCESS; every other status, such as missing or
     * outdated services, gives false.
     */
    public static boolean isSupported(final Context context) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    public void onStart(final SessionManager sessionManager) {
        startLoginProcess();
    }

    @Override
    public void onSuccess(final SessionManager sessionManager, final Session newSession) {
        endLoginProcess();
    }

    @Override
    public void onError(final SessionManager sessionManager, final Throwable error) {
        // Unlike the other sign-in fragments, this one re-enables the button before the error
        // dialog appears.
        endLoginProcess();
        showErrorDialog(R.string.error_login_title, error);
    }

}
