/*
 * Logs in with an email and password typed into the form, through a PasswordSessionManager. The
 * login button reads both fields, shows an error for whichever is empty first, and otherwise calls
 * setupSession. A second link opens the password-reset address with a view intent. The
 * SessionManager callbacks onStart, onSuccess and onError disable and re-enable the button and the
 * loginInProgress flag around the request. Both values are written to the saved instance state.
 */
package com.ixdedex.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdedex.R;
import com.ixdedex.model.Session;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;

public class LoginWithPasswordFragment extends SessionSetupFragment {

    private static final String ARG_EMAIL = "com.ixdedex.EMAIL";
    private static final String ARG_PASSWORD = "com.ixdedex.PASSWORD";

    /**
     * Copied from the form on each login tap, not updated as the user types.
     */
    private String email;
    private String password;
    private boolean loginInProgress = false;

    public static LoginWithPasswordFragment newInstance() {
        return new LoginWithPasswordFragment();
    }

    public LoginWithPasswordFragment() {}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved values; otherwise both stay null until the first
        // login tap.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString(ARG_EMAIL);
            password = savedInstanceState.getString(ARG_PASSWORD);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_login_with_password, container, false);

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                doLogin();
            }
        });

        view.findViewById(R.id.action_reset_password).setOnClickListener(new
                                                                                 View.OnClickListener() {
                                                                                     @Override
                                                                                     public void onClick(final View v) {
                                                                                         doResetPassword();
                                                                                     }
                                                                                 });

        return view;

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_EMAIL, email);
        outState.putString(ARG_PASSWORD, password);
    }

    private void doLogin() {
        if (!loginInProgress) {
            // getView is used without a null check; the button that triggers this lives in that
            // same view.
            final TextView emailView = (TextView) getView().findViewById(R.id.email);
            final TextView passwordView = (TextView) getView().findViewById(R.id.password);
            email = emailView.getText().toString();
            password = passwordView.getText().toString();
            // Email is checked first, so when both are empty only the email error appears;
            // TextUtils.isEmpty rejects null and zero-length text, but whitespace-only input
            // passes.
            if (TextUtils.isEmpty(email)) {
                showErrorDialog(R.string.error_login_title, R.string.error_empty_email);
            } else if (TextUtils.isEmpty(password)) {
                showErrorDialog(R.string.error_login_title, R.string.error_empty_password);
            } else {
                setupSession();
            }
        }
    }

    private void doResetPassword() {
        // The reset address comes from a string resource and is parsed as is; the intent is
        // started from the activity and no result is expected.
        String url = getActivity().getString(R.string.reset_password_url);
        final Uri uri = Uri.parse(url);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
        getActivity().startActivity(webIntent);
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
    protected void setupSession() {
        // A null here means the form was never read and nothing was restored; empty values are
        // left to doLogin's checks.
        if (email == null) {
            throw new IllegalStateException("Unable to set up session without email");
        }
        if (password == null) {
            throw new IllegalStateException("Unable to set up session without password");
        }

        PasswordSessionManager sessionManager = new PasswordSessionManager();
        // The credentials are sent together with the inherited terms-of-service version and
        // handler.
        sessionManager.login(email, password, getTosVersion(), getTosSessionManagerHandler());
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
        // The error is shown, then the button is re-enabled so the user can try again.
        showErrorDialog(R.string.error_login_title, error);
        endLoginProcess();
    }

}
