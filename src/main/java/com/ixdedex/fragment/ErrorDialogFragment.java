/*
 * Builds an error dialog whose title and message are fixed when it is created. The public
 * factories turn a string resource, or a throwable through ErrorUtil, into text, and the private
 * factory stores both strings in the arguments. onCreateDialog reads them back, so a recreated
 * dialog shows the same text.
 */
package com.ixdedex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixdedex.util.ErrorUtil;

/**
 * Error dialog with a title, a message and an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "com.ixdedex.title";
    private static final String ARG_MESSAGE = "com.ixdedex.message";

    public static ErrorDialogFragment newInstance(Context context, int titleRes, int messageRes) {
        return newInstance(context.getString(titleRes), context.getString(messageRes));
    }

    /**
     * The message is the user-facing text ErrorUtil derives from the throwable.
     */
    public static ErrorDialogFragment newInstance(Context context, int titleRes, Throwable throwable) {
        return newInstance(context.getString(titleRes), ErrorUtil.getUserMessage(context, throwable));
    }

    /**
     * Both public factories end here, so the dialog itself only ever handles plain strings.
     */
    private static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        // Arguments survive the fragment being destroyed and recreated, unlike fields.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
