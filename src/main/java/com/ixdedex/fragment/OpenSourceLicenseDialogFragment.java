/*
 * Shows the licence list from a string-array resource in a dialog with an OK button; the factory
 * takes no arguments and only creates the fragment.
 */
package com.ixdedex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixdedex.R;

/**
 * Lists the open-source libraries the app uses, each with its licence.
 */
public class OpenSourceLicenseDialogFragment extends DialogFragment {

    public static OpenSourceLicenseDialogFragment newInstance() {
        return new OpenSourceLicenseDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list entries have no click listener, so nothing beyond the dialog's own handling
        // happens on a tap.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.open_source_license_dialog_title)
                .setItems(R.array.open_source_license_list, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
