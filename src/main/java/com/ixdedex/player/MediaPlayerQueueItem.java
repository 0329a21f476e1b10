/*
 * Plays a station's next song locally with Android's MediaPlayer and tracks its lifecycle in a
 * small State enum. prepareAsync builds the player once and prepares it asynchronously. The
 * prepared callback marks the item READY, seeks to initialPosition and starts it if requested.
 * doStart, doPlay and doPause call the player and then fire the matching listener event directly.
 * Completion, errors, stops and a bad data source all set STOPPED. Duration, position and
 * isPlaying return 0 or false unless the state is READY.
 */
package com.ixdedex.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MediaPlayerQueueItem extends PlayerQueueItem {
    private static final String LOG_TAG = MediaPlayerQueueItem.class.getSimpleName();

    private enum State {
        NOT_PREPARED,
        PREPARING,
        READY,
        STOPPED,
    }

    private MediaPlayer mediaPlayer;
    private State state = State.NOT_PREPARED;

    public MediaPlayerQueueItem(Context context, Station station, StationNextSong stationNextSong, float volume, int initialPosition) {
        super(context, station, stationNextSong, volume, initialPosition);
    }

    private MediaPlayer newMediaPlayer() {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The inherited volume is applied to both left and right channels.
        mediaPlayer.setVolume(volume, volume);

        try {
            mediaPlayer.setDataSource(stationNextSong.getListenUrl());
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Unable to setDataSource for:%s", this));
            // Reported by prepareAsync once the player is held; it is never prepared.
            state = State.STOPPED;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                MediaPlayerQueueItem.this.state = State.READY;
                // Uses the field, which prepareAsync assigned to this same player before preparing
                // it.
                MediaPlayerQueueItem.this.mediaPlayer.seekTo(initialPosition);
                // The stopped check keeps a stop that arrived while preparing from being undone by
                // a late start.
                if (startOnReady && !stopped) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                listener.onComplete(MediaPlayerQueueItem.this);
                // The listener is told before the state moves to STOPPED.
                MediaPlayerQueueItem.this.state = State.STOPPED;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(LOG_TAG, String.format("onErrorListener called for:%s what:%s, extra:%s", MediaPlayerQueueItem.this, what, extra));
                MediaPlayerQueueItem.this.listener.onError(MediaPlayerQueueItem.this);
                MediaPlayerQueueItem.this.state = State.STOPPED;
                // Handled here, so the player does not report a completion as well.
                return true;
            }
        });

        return mediaPlayer;
    }

    @Override
    public void setStartOnReady(boolean v) {
        startOnReady = v;
    }

    @Override
    public void prepareAsync() {
        // Each item owns at most one player, so a second prepare throws.
        if (mediaPlayer != null) {
            throw new IllegalStateException("Unable to prepare item multiple times");
        }

        mediaPlayer = newMediaPlayer();
        // STOPPED here means setDataSource failed or the item was stopped earlier; the listener
        // gets onError and preparation is skipped.
        if (state == State.STOPPED) {
            listener.onError(this);
            return;
        }
        state = State.PREPARING;
        mediaPlayer.prepareAsync();
        // Prefetch the song's cover art
        Picasso.with(context).load(getStationNextSong().getSong().getCoverUrl()).fetch();
    }

    @Override
    public void setVolume(float v) {
        volume = v;
        // Before preparation or after a stop only the field changes; a player created later reads
        // it in newMediaPlayer.
        if (mediaPlayer != null && state != State.STOPPED) {
            mediaPlayer.setVolume(v, v);
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }
    
    @Override
    protected void doStart() {
        mediaPlayer.start();
        listener.onStart(this);
        startProgress();
    }

    @Override
    protected void doPlay() {
        mediaPlayer.start();
        listener.onPlay(this);
        startProgress();
    }

    @Override
    protected void doPause() {
        mediaPlayer.pause();
        listener.onPause(this);
        stopProgress();
    }

    @Override
    protected void doStop() {
        setStartOnReady(false);
        // stop() is called only when READY; an item still preparing skips it, but onStop still
        // fires.
        if (isReady()) {
            mediaPlayer.stop();
        }
        listener.onStop(this);
        stopProgress();
        state = State.STOPPED;
    }

    @Override
    public void release() {
        super.release();
        mediaPlayer.release();
    }

    @Override
    public boolean isReady() {
        return state == State.READY;
    }

    @Override
    public boolean isPlaying() {
        return isReady() && mediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        // Returns 0 unless READY, including after completion, since completion sets STOPPED.
        return !isReady() ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return !isReady() ? 0 : mediaPlayer.getCurrentPosition();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

}
