package com.ixdedex.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.player.SleepTimerManager;

/**
 * Time picker dialog that arms the application-wide sleep timer.
 */
public final class SleepTimerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    private static final String KEY_HOUR = "com.ixdedex.TIMER_HOUR";
    private static final String KEY_MINUTE = "com.ixdedex.TIMER_MINUTE";

    private static final String TAG = SleepTimerDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MainApplication application = MainApplication.getInstance();
        SleepTimerManager timer = application.getSleepTimer();

        // The dialog must only be opened while the timer is inactive; otherwise creating it fails
        // with an AssertionError.
        if (timer.isActive())
        {
            throw new AssertionError();
        }

        // Grab the most recently entered time and use that instead
        int hour = timer.getOffsetHours();
        int minute = timer.getOffsetMinutes();

        // If we've got a saved state, use that information instead
        if (savedInstanceState != null)
        {
            // Saved values, where present, replace the timer's offsets; the picker's own saved
            // state then brings back what the user was picking.
            hour = savedInstanceState.getInt(KEY_HOUR, hour);
            minute = savedInstanceState.getInt(KEY_MINUTE, minute);
        }

        // Create a new time picker dialog
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute, true);
        dialog.setTitle(R.string.title_sleep_timer);

        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        AlertDialog dialog =(AlertDialog)getDialog();
        // The positive button exists only after the dialog is shown, which is why it is relabelled
        // in onStart and not in onCreateDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.set);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        MainApplication application = MainApplication.getInstance();
        SleepTimerManager timer = application.getSleepTimer();

        // The picked hour and minute are passed straight to the timer's armTimer.
        timer.armTimer(hourOfDay, minute);
    }
}
