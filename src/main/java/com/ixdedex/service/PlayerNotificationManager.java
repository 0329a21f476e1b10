package com.ixdedex.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;
import com.ixdedex.util.ErrorUtil;
import com.ixdedex.widget.WidgetReceiver;

/**
 * Keeps the player notification showing the station and song, with pause and next buttons and a
 * tap that opens the player screen. It follows the player events between start() and stop().
 */
public class PlayerNotificationManager {

    /**
     * notify, startForeground and cancelNotification share this ID, so they all act on one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * With a fixed request code and FLAG_UPDATE_CURRENT, each rebuild updates the one content
     * PendingIntent rather than adding another.
     */
    private static final int REQUEST_CONTENT = 1;

    /**
     * Player events after which the notification, the remote control client and the widget show
     * another state; progress events are left out because they come several times a second.
     */
    static final String[] PLAYER_EVENTS = {
        Event.PLAYER_STATION_START,
        Event.PLAYER_STATION_STOP,
        Event.PLAYER_STATION_FETCH_NEXT_START,
        Event.PLAYER_STATION_FETCH_NEXT_SUCCESS,
        Event.PLAYER_STATION_FETCH_NEXT_ERROR,
        Event.PLAYER_STATION_CAN_CALL_NEXT_CHANGE,
        Event.PLAYER_SONG_PREPARE,
        Event.PLAYER_SONG_START,
        Event.PLAYER_SONG_ERROR,
        Event.PLAYER_SONG_PLAY,
        Event.PLAYER_SONG_PAUSE,
        Event.PLAYER_SONG_STOP
    };

    private final PlayerService service;

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stop event forces the stopped look, whatever isPlaying reports, and makes a tap
            // restart the station.
            boolean stopped = Event.PLAYER_STATION_STOP.equals(intent.getAction());
            NotificationManagerCompat.from(service).notify(NOTIFICATION_ID, buildNotification(stopped));
        }
    };

    public PlayerNotificationManager(PlayerService service) {
        this.service = service;
    }

    public void start() {
        Event.registerReceiver(eventReceiver, PLAYER_EVENTS);
    }

    public void stop() {
        Event.unregisterReceiver(eventReceiver);
    }

    /**
     * The first notification is built as running; its title needs a station, so one must be set
     * before this call.
     */
    public void startForeground(PlayerService service) {
        service.startForeground(NOTIFICATION_ID, buildNotification(false));
    }

    /**
     * Removes the notification left behind once the service is gone.
     */
    public static void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    /**
     * Once the station has stopped, a tap starts it again; before that it only opens the player.
     */
    private Notification buildNotification(boolean stopped) {
        // A station is required here: its name is the title, and it goes into every intent.
        Station station = service.getStation();
        Song song = service.getSong();
        // Once stopped, the notification never shows as playing.
        boolean playing = !stopped && service.isPlaying();

        String text;
        // The text is the song if there is one, then the fetch-next error message, then the
        // loading text.
        if (song != null) {
            text = service.getString(R.string.player_song_by_artist, song.getTitle(), song.getArtist().getName());
        } else if (service.hasFetchNextError()) {
            text = ErrorUtil.getUserMessage(service, service.getFetchNextError());
        } else {
            text = service.getString(R.string.player_loading);
        }

        Intent content = stopped ? PlayerActivity.newAutoStartIntent(service, station) : PlayerActivity.newIntent(service, station);
        // The activity is started from outside any activity, which needs a new task.
        content.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return new NotificationCompat.Builder(service)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(station.getName())
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(service, REQUEST_CONTENT, content, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing(playing)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.ic_media_pause, service.getString(R.string.player_pause),
                broadcast(WidgetReceiver.newPauseIntentForPlayer(service, station)))
            .addAction(android.R.drawable.ic_media_next, service.getString(R.string.player_next),
                broadcast(WidgetReceiver.newNextIntentForPlayer(service, station)))
            .build();
    }

    private PendingIntent broadcast(Intent intent) {
        return PendingIntent.getBroadcast(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
