/*
 * Base for fragments that set up a user session and may have to get the user's agreement to terms
 * of service on the way. Subclasses supply setupSession, the progress dialog and the
 * SessionManager.Handler callbacks; getTosSessionManagerHandler wraps those callbacks to show and
 * hide progress and to turn a terms error into a terms dialog. Agreeing records the accepted
 * version, kept across recreation, and runs setupSession again, while declining is reported
 * through onError as an API.Exception. All dialogs are child fragments identified by fixed tags.
 */
package com.ixdedex.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.ixdedex.R;
import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.session.SessionManager;

public abstract class SessionSetupFragment extends Fragment
        implements TOSDialogFragment.Listener, SessionManager.Handler
{
    private static final String LOG_TAG = SessionSetupFragment.class.getSimpleName();

    private static final String ARG_TOS_VERSION = "com.ixdedex.TOS_VERSION";

    private static final String DIALOG_ERROR = "dialog-error";
    private static final String DIALOG_PROGRESS = "dialog-progress";
    private static final String DIALOG_TOS = "dialog-tos";

    private String tosVersion;

    /**
     * Returns a SessionManager.Handler that shows progress and asks the user to accept the TOS
     * when the server requires it.
     */
    protected SessionManager.Handler getTosSessionManagerHandler() {
        // The wrapper handles the progress dialog and then forwards to this fragment's own Handler
        // methods, which the concrete subclass implements.
        return new SessionManager.Handler() {
            @Override
            public void onStart(SessionManager sessionManager) {
                showProgressDialog();
                SessionSetupFragment.this.onStart(sessionManager);
            }
            @Override
            public void onSuccess(SessionManager sessionManager, Session session) {
                hideProgressDialog();
                SessionSetupFragment.this.onSuccess(sessionManager, session);
            }
            @Override
            public void onError(SessionManager sessionManager, Throwable throwable) {
                hideProgressDialog();
                // A terms error is not passed to onError; the flow resumes in onTOSAgree or
                // onTOSDisagree once the user answers, and new and existing users get different
                // dialog types.
                if (API.Exception.isTOSForNewUser(throwable)) {
                    TOSDialogFragment dialog = TOSDialogFragment.newInstance(TOSDialogFragment.TOS_TYPE_NEW);
                    dialog.show(SessionSetupFragment.this.getChildFragmentManager(), DIALOG_TOS);
                } else if (API.Exception.isTOSForExistingUser(throwable)) {
                    TOSDialogFragment dialog = TOSDialogFragment.newInstance(TOSDialogFragment.TOS_TYPE_EXISTING);
                    dialog.show(SessionSetupFragment.this.getChildFragmentManager(), DIALOG_TOS);
                } else {
                    SessionSetupFragment.this.onError(sessionManager, throwable);
                }
            }
        };
    }

    protected String getTosVersion() {
        return tosVersion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up state.
        if (savedInstanceState != null) {
            // Null on first creation and until the user has accepted terms.
            tosVersion = savedInstanceState.getString(ARG_TOS_VERSION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state.
        outState.putString(ARG_TOS_VERSION, tosVersion);
    }

    /**
     * Shows a progress dialog to the user. To hide the progress dialog, call
     * {@link #hideProgressDialog()}.
     */
    protected void showProgressDialog() {
        DialogFragment newFragment = newProgressDialogFragment();
        newFragment.show(getChildFragmentManager(), DIALOG_PROGRESS);
    }

    /**
     * Hides the progress dialog if it is showing. See {@link #showProgressDialog()}.
     */
    protected void hideProgressDialog() {
        // Finds the dialog by the tag used in showProgressDialog; when none is found nothing
        // happens, so calling this with no dialog showing has no effect.
        DialogFragment progressDialog = (DialogFragment) getChildFragmentManager()
                .findFragmentByTag(DIALOG_PROGRESS);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows an error dialog with a fixed message.
     */
    protected void showErrorDialog(int title, int message) {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(getActivity(), title,
                message);
        // Both showErrorDialog overloads use the same tag.
        fragment.show(getChildFragmentManager(), DIALOG_ERROR);
    }

    /**
     * Shows an error dialog with a description of the Throwable.
     */
    protected void showErrorDialog(int title, Throwable throwable) {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(getActivity(), title,
                throwable);
        fragment.show(getChildFragmentManager(), DIALOG_ERROR);
    }

    @Override
    public void onTOSAgree(String newTOSVersion) {
        // The accepted version replaces any earlier one before the retry, so setupSession can read
        // it through getTosVersion.
        tosVersion = newTOSVersion;
        setupSession();
    }

    @Override
    public void onTOSDisagree() {
        String message = getActivity().getString(R.string.error_tos_rejected);
        // Calls onError directly with a null SessionManager because no session request is behind
        // this error, so implementations of onError receive null here.
        onError(null, new API.Exception(message));
    }

    /**
     * Sets up the user's session.
     */
    protected abstract void setupSession();

    /**
     * Invoked when a blocking progress dialog is needed. See {@link #showProgressDialog()}.
     */
    protected abstract DialogFragment newProgressDialogFragment();
}
