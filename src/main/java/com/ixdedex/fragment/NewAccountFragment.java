/*
 * Creates an account from a username, email, password and birth year through
 * PasswordSessionManager.signUp. The birth year is picked in a BirthYearDialog that targets this
 * fragment; its OK reply is handled in onActivityResult, which updates both the field and the
 * label. Tapping sign up reads the three text fields, reports the first missing value in field
 * order, and otherwise calls setupSession. The SessionManager callbacks onStart, onSuccess and
 * onError toggle the sign-up button and signUpInProgress around the request. All four values are
 * kept in the saved instance state.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.content.Intent;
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

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NewAccountFragment extends SessionSetupFragment {

    private static final String TAG = NewAccountFragment.class.getSimpleName();
    private static final String KEY_BIRTH_YEAR = "selected_birth_year";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    /**
     * The request code the dialog's reply must carry for onActivityResult to accept it.
     */
    private static final int REQUEST_BIRTH_YEAR = 0;
    private static final String TAG_BIRTH_YEAR_DIALOG = "birth_year_dialog";
    /**
     * Sentinel for no year chosen yet; both the sign-up check and setupSession treat it as
     * missing.
     */
    private static final int BIRTH_YEAR_UNKNOWN = -1;

    /**
     * Starts at the sentinel and changes only through the dialog's reply or restored state.
     */
    private int birthYear = BIRTH_YEAR_UNKNOWN;
    /**
     * Kept in a field so onActivityResult can show the chosen year without looking the view up
     * again.
     */
    private TextView birthYearView;
    private String username;
    private String email;
    private String password;

    /**
     * Blocks onSignUpClicked while a sign-up request is running.
     */
    private boolean signUpInProgress = false;

    public static NewAccountFragment newInstance() {
        return new NewAccountFragment();
    }

    public NewAccountFragment() {}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            email = savedInstanceState.getString(KEY_EMAIL);
            username = savedInstanceState.getString(KEY_USERNAME);
            password = savedInstanceState.getString(KEY_PASSWORD);
            // onSaveInstanceState always writes this key, so an unchosen year comes back as the -1
            // sentinel rather than getInt's default of 0.
            birthYear = savedInstanceState.getInt(KEY_BIRTH_YEAR);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflator, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflator.inflate(R.layout.fragment_new_account, container, false);

        view.findViewById(R.id.sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onSignUpClicked();
            }
        });

        birthYearView = (TextView) view.findViewById(R.id.birth_year);
        birthYearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBirthYearClicked();
            }
        });
        // A restored year is shown right away; otherwise the label keeps the text from the layout.
        if (birthYear != BIRTH_YEAR_UNKNOWN) {
            birthYearView.setText(String.valueOf(birthYear));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, email);
        outState.putString(KEY_USERNAME, username);
        outState.putString(KEY_PASSWORD, password);
        outState.putInt(KEY_BIRTH_YEAR, birthYear);
    }

    private void onBirthYearClicked() {
        // The dialog opens on the year already chosen, or on the current calendar year when none
        // has been chosen yet.
        int selectedYear = birthYear;
        if (selectedYear == BIRTH_YEAR_UNKNOWN) {
            GregorianCalendar cal = new GregorianCalendar();
            selectedYear = cal.get(Calendar.YEAR);
        }

        final BirthYearDialog birthYearDialog = BirthYearDialog.newInstance(selectedYear);
        // Sets this fragment as the dialog's target under REQUEST_BIRTH_YEAR, the code that
        // onActivityResult checks.
        birthYearDialog.setTargetFragment(this, REQUEST_BIRTH_YEAR);
        birthYearDialog.show(getFragmentManager(), TAG_BIRTH_YEAR_DIALOG);
    }

    private void onSignUpClicked() {
        if (!signUpInProgress) {
            final TextView usernameView = (TextView) getView().findViewById(R.id.username);
            final TextView emailView = (TextView) getView().findViewById(R.id.email);
            final TextView passwordView = (TextView) getView().findViewById(R.id.password);
            assert usernameView != null && emailView != null && passwordView != null;
            username = usernameView.getText().toString();
            email = emailView.getText().toString();
            password = passwordView.getText().toString();
            // Checks run in the order username, email, password, birth year, and only the first
            // failure is reported; for example, with username and email both empty only the
            // username error appears.
            if (TextUtils.isEmpty(username)) {
                showErrorDialog(R.string.error_new_account_title, R.string.error_empty_username);
            } else if (TextUtils.isEmpty(email)) {
                showErrorDialog(R.string.error_new_account_title, R.string.error_empty_email);
            } else if (TextUtils.isEmpty(password)) {
                showErrorDialog(R.string.error_new_account_title, R.string.error_empty_password);
            } else if (birthYear == BIRTH_YEAR_UNKNOWN) {
                showErrorDialog(R.string.error_new_account_title, R.string.error_empty_birth_year);
            } else {
                setupSession();
            }
        }
    }

    private void startSignUpProcess() {
        View v = getView();
        // getView is null once the view is gone; the flag still changes so the guard stays
        // accurate.
        if (v != null) {
            v.findViewById(R.id.sign_up).setEnabled(false);
        }
        signUpInProgress = true;
    }

    private void endSignUpProcess() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.sign_up).setEnabled(true);
        }
        signUpInProgress = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes and a cancelled dialog leave the year unchanged.
        if (requestCode == REQUEST_BIRTH_YEAR && resultCode == Activity.RESULT_OK) {
            // A RESULT_OK reply without the year extra is treated as a programming error, so the
            // getIntExtra default never takes effect.
            if (!data.hasExtra(BirthYearDialog.SELECTED_YEAR)) {
                throw new AssertionError("missing SELECTED_YEAR");
            }

            birthYear = data.getIntExtra(BirthYearDialog.SELECTED_YEAR, BIRTH_YEAR_UNKNOWN);
            birthYearView.setText(String.valueOf(birthYear));
        }
    }

    @Override
    protected DialogFragment newProgressDialogFragment() {
        return ProgressDialogFragment.newInstance(getActivity(), R.string.dialog_new_account_in_progress);
    }

    @Override
    protected void setupSession() {
        // A null field or the sentinel year means the form was never read or restored; empty
        // strings are left to onSignUpClicked's checks.
        if (username == null) {
            throw new IllegalStateException("Unable to set up session without username");
        }
        if (email == null) {
            throw new IllegalStateException("Unable to set up session without email");
        }
        if (password == null) {
            throw new IllegalStateException("Unable to set up session without password");
        }
        if (birthYear == BIRTH_YEAR_UNKNOWN) {
            throw new IllegalStateException("Unable to set up session without birth year");
        }

        PasswordSessionManager sessionManager = new PasswordSessionManager();
        // The birth year is sent as a plain int, together with the inherited terms-of-service
        // version and handler.
        sessionManager.signUp(username, email, password, birthYear, getTosVersion(), getTosSessionManagerHandler());
    }

    @Override
    public void onStart(final SessionManager sessionManager) {
        startSignUpProcess();
    }

    @Override
    public void onSuccess(final SessionManager sessionManager, final Session newSession) {
        endSignUpProcess();
    }

    @Override
    public void onError(final SessionManager sessionManager, final Throwable error) {
        // The error is shown, then the sign-up button is re-enabled so another attempt is
        // possible.
        showErrorDialog(R.string.error_new_account_title, error);
        endSignUpProcess();
    }

}
