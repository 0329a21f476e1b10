/*
 * Signs the user in through a Facebook SDK session, then passes the resulting Facebook access
 * token to a FacebookSessionManager login. A tap on the login button does one of two things: it
 * opens a new Facebook session, or it asks an already open one for the configured read
 * permissions. The SDK reports state changes through statusCallback, and an OPENED or
 * OPENED_TOKEN_UPDATED state stores the token and calls setupSession. The SessionManager callbacks
 * onStart, onSuccess and onError disable and re-enable the button and the loginInProgress flag
 * around the request. The token and the Facebook session are both written to the saved instance
 * state.
 */
package com.ixdedex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.ixdedex.R;
import com.ixdedex.session.FacebookSessionManager;
import com.ixdedex.session.SessionManager;

public class FacebookSessionSetupFragment extends SessionSetupFragment {

    private static final String LOG_TAG = FacebookSessionSetupFragment.class.getSimpleName();
    /**
     * Bundle key for the Facebook token across recreation; the Google fragment uses the same key
     * string.
     */
    private static final String ARG_ACCESS_TOKEN = "com.ixdedex.ACCESS_TOKEN";

    /**
     * Set from an opened Facebook session or restored from saved state; setupSession throws while
     * it is still null.
     */
    private String accessToken;
    /**
     * Guards doLogin against repeated taps; startLoginProcess sets it and endLoginProcess clears
     * it.
     */
    private boolean loginInProgress = false;

    public static FacebookSessionSetupFragment newInstance() {
        return new FacebookSessionSetupFragment();
    }

    public FacebookSessionSetupFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a saved token; a fresh one starts with null.
        if (savedInstanceState != null) {
            accessToken = savedInstanceState.getString(ARG_ACCESS_TOKEN);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_with_facebook, container, false);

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
        // Written even when null, so a recreated fragment then restores null as well.
        outState.putString(ARG_ACCESS_TOKEN, accessToken);

        // save the session
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    private void doLogin() {
        // Taps during a running login are ignored, so a second Facebook request cannot start on
        // top of the first.
        if (!loginInProgress) {
            final String[] permissions = getActivity().getResources().getStringArray(R.array.facebook_login_permissions);

            Session session = Session.getActiveSession();
            // A session that is already open is not reopened; the else branch only asks it for the
            // same permission list, and the outcome again arrives through statusCallback.
            if (session == null || session.isClosed()) {
                // opens a new session requesting the login permissions
                session = new Session(getActivity());
                session.addCallback(statusCallback);

                // The new session must be made active before opening, because onStart, onStop and
                // onActivityResult all work on Session.getActiveSession.
                Session.setActiveSession(session);
                // The login activity is started through the parent fragment, so its result is
                // delivered to that fragment's onActivityResult.
                Session.OpenRequest request = new Session.OpenRequest(getParentFragment());
                request.setPermissions(permissions);
                session.openForRead(request);
            } else {
                final Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(getParentFragment(), permissions);
                session.requestNewReadPermissions(request);
            }
        }
    }

    private void startLoginProcess() {
        // getView is null once the view is destroyed; the flag still changes so the guard stays
        // accurate.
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
    protected void setupSession() {
        // Fails fast rather than sending a login with no token.
        if (accessToken == null) {
            throw new IllegalStateException("Unable to set up session without access token");
        }

        FacebookSessionManager sessionManager = new FacebookSessionManager();
        // The terms-of-service version and handler are inherited from SessionSetupFragment.
        sessionManager.login(accessToken, getTosVersion(), getTosSessionManagerHandler());
    }

    @Override
    public void onStart(final SessionManager sessionManager) {
        startLoginProcess();
    }

    @Override
    public void onSuccess(final SessionManager sessionManager, final com.ixdedex.model.Session newSession) {
        endLoginProcess();
    }

    @Override
    public void onError(final SessionManager sessionManager, final Throwable error) {
        showErrorDialog(R.string.error_login_title, error);
        endLoginProcess();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(statusCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // With the callback removed, a stopped fragment no longer calls setupSession or shows
        // dialogs on state changes.
        final Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the active Facebook session so it can finish an open or permission
        // request; without an active session the result is dropped.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    /**
     * A single instance is kept in a field because removeCallback must receive the same object
     * that addCallback registered.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState sessionState, final Exception e) {
            onFacebookSessionStatusChange(session, sessionState, e);
        }
    };

    private void onFacebookSessionStatusChange(final Session session, final SessionState sessionState, final Exception e) {
        // OPENING needs no action, both OPENED states carry a usable token, and a failed login
        // shows an error unless the user cancelled it; any other state is ignored.
        switch (sessionState) {
            case OPENING:
                break;
            case OPENED:
            case OPENED_TOKEN_UPDATED:
                // The token is stored before setupSession, which reads this field and throws if it
                // is null.
                accessToken = session.getAccessToken();
                hideProgressDialog();
                setupSession();
                break;
            case CLOSED_LOGIN_FAILED:
                // A user cancel arrives as FacebookOperationCanceledException and is dropped
                // without a dialog.
                if (!(e instanceof FacebookOperationCanceledException)) {
                    showErrorDialog(R.string.error_login_title, R.string.error_facebook_login);
                }
                break;
        }
    }

}
