/*
 * Dialog for choosing a birth year with a NumberPicker. newInstance stores the initial year in the
 * arguments. onCreateDialog limits the picker to the last MAX_AGE years and preselects that year.
 * Done passes the choice to the target fragment through onActivityResult. onSaveInstanceState
 * writes the current value back into the arguments, so a recreated dialog shows the same year.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

import com.ixdedex.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class BirthYearDialog extends DialogFragment {

    public static final String SELECTED_YEAR = "com.ixdedex.SELECTED_YEAR";
    /**
     * Sets the picker's range. If the current year is Y, the choices run from Y minus 120 up to Y.
     */
    private static final int MAX_AGE = 120;  // For a universe in which every age is a critical age.

    private NumberPicker year;

    public static BirthYearDialog newInstance(int year) {
        Bundle arguments = new Bundle();
        arguments.putInt(SELECTED_YEAR, year);
        BirthYearDialog birthYearDialog = new BirthYearDialog();
        birthYearDialog.setArguments(arguments);
        return birthYearDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing into the arguments rather than outState is what onCreateDialog reads back after
        // recreation.
        getArguments().putInt(SELECTED_YEAR, year.getValue());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create custom number picker.
        year = (NumberPicker) getActivity().getLayoutInflater().inflate(
                R.layout.view_year_picker, null);
        Calendar now = new GregorianCalendar(Locale.getDefault());
        year.setMinValue(now.get(Calendar.YEAR) - MAX_AGE);
        year.setMaxValue(now.get(Calendar.YEAR));
        // The starting value comes from the arguments, either from newInstance or from the last
        // save.
        year.setValue(getArguments().getInt(SELECTED_YEAR));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.birth_year)
                .setView(year)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a target fragment, Done just closes the dialog and sends no
                        // result.
                        if (getTargetFragment() != null) {
                            BirthYearDialog.this.sendResult();
                        }
                    }
                })
                .create();
    }

    private void sendResult() {
        Intent intent = new Intent();
        intent.putExtra(SELECTED_YEAR, year.getValue());
        // The caller's request code is echoed back with RESULT_OK, and the year is stored under
        // SELECTED_YEAR.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}
