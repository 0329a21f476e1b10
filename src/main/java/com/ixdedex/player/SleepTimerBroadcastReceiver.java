package com.ixdedex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdedex.MainApplication;

/**
 * Receives the sleep timer's alarm and fires the timer, which stops the player service. It posts
 * no event of its own, since it also listens to the local fire event.
 */
public class SleepTimerBroadcastReceiver extends BroadcastReceiver {

    /**
     * The system needs a public no-argument constructor to build the receiver.
     */
    public SleepTimerBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Depends on MainApplication.getInstance having been set in Application.onCreate.
        MainApplication.getInstance().getSleepTimer().fireTimer();
    }
}
