/*
 * Asks the user whether to cancel the app-wide sleep timer. The message shows the timer's hour and
 * minute offsets. The negative "cancel timer" button disarms the timer through SleepTimerManager,
 * and the positive OK button leaves it running.
 */
package com.ixdedex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.player.SleepTimerManager;

public final class CancelSleepTimerDialog extends DialogFragment {

    private static final String TAG = CancelSleepTimerDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The timer is final so the negative button's listener can capture it.
        final SleepTimerManager timer = MainApplication.getInstance().getSleepTimer();

        if (!timer.isActive()) {
            // The timer fired or was disarmed after the dialog opened, e.g. before a rotation:
            // there is nothing left to cancel.
            dismiss();
        }

        int hours = timer.getOffsetHours();
        int minutes = timer.getOffsetMinutes();
        CharSequence message = getString(R.string.message_cancel_timer, formatTimer(hours, minutes));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_sleep_timer)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The empty listener means OK only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getString(R.string.cancel_timer), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timer.disarmTimer();
                    }
                })
                .create();
    }

    /**
     * Picks plural resources by case. For example, 0 hours and 5 minutes gives the minutes string
     * alone. 2 hours and 0 minutes gives the hours string alone. 1 hour and 30 minutes passes the
     * hours and the minutes string into format_hours_and.
     */
    private String formatTimer(int hours, int minutes) {
        Resources r = getResources();
        // Built first because it is either returned as is or embedded in the combined
        // hours-and-minutes string.
        String minutesQuantity = r.getQuantityString(R.plurals.format_minutes, minutes, minutes);

        if (hours != 0) {
            if (minutes == 0) {
                minutesQuantity = r.getQuantityString(R.plurals.format_hours, hours, hours);
            } else {
                minutesQuantity = r.getQuantityString(
                        R.plurals.format_hours_and, hours, hours, minutesQuantity);
            }
        }
        return minutesQuantity;
    }
}
