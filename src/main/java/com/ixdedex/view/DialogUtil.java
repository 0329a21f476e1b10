package com.ixdedex.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shortcuts for the plain framework dialogs.
 */
public class DialogUtil {

    /**
     * Shows an indeterminate, non-cancelable progress dialog; the caller hides it.
     */
    public static ProgressDialog showProgress(Context context, String message) {
        // No title; true makes it indeterminate, and false makes it non-cancelable, so back does
        // not dismiss it.
        return ProgressDialog.show(context, null, message, true, false);
    }
}
