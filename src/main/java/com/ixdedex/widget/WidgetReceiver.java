/*
 * Receives widget button intents and turns them into player commands. The three static factories
 * build explicit intents to this receiver that carry an action and the station. onReceive
 * dispatches on the action to play, pause or next, and ignores any other action. Each handler acts
 * on the running PlayerService instance when there is one. Without one, play and next start the
 * service for the carried station, while pause only cancels the player notification.
 */
package com.ixdedex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdedex.model.Station;
import com.ixdedex.service.PlayerNotificationManager;
import com.ixdedex.service.PlayerService;

public class WidgetReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = WidgetReceiver.class.getSimpleName();
    /**
     * These action strings are matched only within this class, so the factories below and
     * onReceive must use the same constants.
     */
    private static final String ACTION_PLAY = "com.ixdedex.widget.play";
    private static final String ACTION_PAUSE = "com.ixdedex.widget.notification.pause";
    private static final String ACTION_NEXT = "com.ixdedex.widget.notification.next";
    private static final String ARG_STATION = "com.ixdedex.player.notification.station";

    public WidgetReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Read for every action, but used only when play or next finds no player and the service
        // has to be started again.
        Station station = intent.getParcelableExtra(ARG_STATION);
        if (ACTION_PLAY.equals(action)) {
            doPlay(context, station);
        } else if (ACTION_PAUSE.equals(action)) {
            doPause(context, station);
        } else if (ACTION_NEXT.equals(action)) {
            doNext(context, station);
        }
    }

    private void doPlay(Context context, Station station) {
        PlayerService player = PlayerService.getInstance();
        if (player == null) {
            doRestartStation(context, station);
        } else {
            player.play();
        }
    }

    private void doPause(Context context, Station station) {
        PlayerService player = PlayerService.getInstance();
        if (player == null) {
            PlayerNotificationManager.cancelNotification(context);
        } else {
            player.pause();
        }
    }

    private void doNext(Context context, Station station) {
        PlayerService player = PlayerService.getInstance();
        if (player == null) {
            doRestartStation(context, station);
        } else if (player.canCallNext()) {
            player.next();
        }
    }

    private void doRestartStation(Context context, Station station) {
        Intent restart = PlayerService.newStartIntent(context, station, null, null);
        context.startService(restart);
    }

    public static Intent newPlayIntentForPlayer(Context context, Station station) {
        // An explicit component intent, so it is delivered only to this receiver class.
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(ARG_STATION, station);
        return intent;
    }

    public static Intent newPauseIntentForPlayer(Context context, Station station) {
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction(ACTION_PAUSE);
        intent.putExtra(ARG_STATION, station);
        return intent;
    }

    public static Intent newNextIntentForPlayer(Context context, Station station) {
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction(ACTION_NEXT);
        intent.putExtra(ARG_STATION, station);
        return intent;
    }
}
