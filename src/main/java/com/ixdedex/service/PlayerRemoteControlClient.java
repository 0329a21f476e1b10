/*
 * Mirrors the player service's state onto the remote control client. start() subscribes to the
 * same player events the notification follows and pushes the current state, each event calls
 * update, and stop() unsubscribes and reports stopped. update reads the state from
 * PlayerService.getInstance() every time rather than keeping a copy.
 */
package com.ixdedex.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.ixdedex.Event;
import com.ixdedex.model.Song;

/**
 * Remote control client (lock screen and other remote controls) showing the player's state, its
 * play, pause and next controls, and the station and song. It follows the player events between
 * start() and stop().
 */
public class PlayerRemoteControlClient extends RemoteControlClient {

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(Event.PLAYER_STATION_STOP.equals(intent.getAction()));
        }
    };

    public PlayerRemoteControlClient(Context context, PendingIntent mediaButtonIntent) {
        super(mediaButtonIntent);
    }

    public void start() {
        Event.registerReceiver(eventReceiver, PlayerNotificationManager.PLAYER_EVENTS);
        update(false);
    }

    public void stop() {
        Event.unregisterReceiver(eventReceiver);
        update(true);
    }

    private void update(boolean stopped) {
        PlayerService service = PlayerService.getInstance();
        // A station-stop event, stop(), or no running service shows the stopped state and returns
        // early, so flags and metadata keep their last values.
        if (stopped || service == null) {
            setPlaybackState(PLAYSTATE_STOPPED);
            return;
        }

        // The checks run in order, so a fetch error wins over playing: a service that is playing
        // but failed to fetch the next song shows the error state.
        if (service.hasFetchNextError()) {
            setPlaybackState(PLAYSTATE_ERROR);
        } else if (service.isPlaying()) {
            setPlaybackState(PLAYSTATE_PLAYING);
        } else if (service.isBuffering() || service.isFetchingNextSong()) {
            setPlaybackState(PLAYSTATE_BUFFERING);
        } else {
            setPlaybackState(PLAYSTATE_PAUSED);
        }

        int flags = FLAG_KEY_MEDIA_PLAY | FLAG_KEY_MEDIA_PAUSE | FLAG_KEY_MEDIA_PLAY_PAUSE;
        // The next key is added only while the service allows next; otherwise the flags leave it
        // out.
        if (service.canCallNext()) {
            flags |= FLAG_KEY_MEDIA_NEXT;
        }
        setTransportControlFlags(flags);

        Song song = service.getSong();
        // Passing true starts from empty metadata, so the previous song's values do not linger.
        // With no song yet, title and artist are null and only the station name is set.
        editMetadata(true)
            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, service.getStation().getName())
            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song == null ? null : song.getTitle())
            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song == null ? null : song.getArtist().getName())
            .apply();
    }
}
