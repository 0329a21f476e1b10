package com.ixdedex.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Blocking, indeterminate progress dialog. The owner dismisses it through its fragment tag.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "com.ixdedex.message";

    public static ProgressDialogFragment newInstance(Context context, int messageRes) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        // The text is resolved now and stored as a string, so it survives recreation.
        args.putString(ARG_MESSAGE, context.getString(messageRes));
        fragment.setArguments(args);
        // The work it waits for cannot be cancelled, so neither can the dialog.
        fragment.setCancelable(false);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, because the work reports no progress value.
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }
}
