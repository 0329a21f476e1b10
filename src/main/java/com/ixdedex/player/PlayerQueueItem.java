/*
 * Base for the playback of a single song. It holds the song, volume and start position, checks
 * that start, play, pause and stop are not used after stop, and passes the real work to the
 * subclass do* methods. Events go to a Listener, a no-op one by default. startProgress posts a
 * runnable to a Handler every PROGRESS_INTERVAL ms; each run reports onProgress and posts itself
 * again until stopProgress or release ends the chain.
 */
package com.ixdedex.player;

import android.content.Context;
import android.os.Handler;

import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;

public abstract class PlayerQueueItem {
    private static final String LOG_TAG = PlayerQueueItem.class.getSimpleName();

    /**
     * Milliseconds between progress reports, passed to postDelayed.
     */
    private int PROGRESS_INTERVAL = 100;

    protected Context context;
    protected Station station;
    protected StationNextSong stationNextSong;
    protected float volume;
    protected int initialPosition;

    /**
     * Set only by stop(); once true, start, play, pause and stop all throw IllegalStateException.
     */
    protected boolean stopped;
    /**
     * Records that the item should begin playing as soon as preparation completes, for a start
     * requested before it was ready.
     */
    protected boolean startOnReady;

    protected Listener listener;

    private boolean monitorProgress;
    private Handler progressHandler;
    private Runnable progressRunnable;

    public static interface Listener {
        public void onPrepared(PlayerQueueItem item);
        public void onStart(PlayerQueueItem item);
        public void onStop(PlayerQueueItem item);
        public void onPlay(PlayerQueueItem item);
        public void onPause(PlayerQueueItem item);
        public void onError(PlayerQueueItem item);
        public void onComplete(PlayerQueueItem item);
        public void onProgress(PlayerQueueItem item);
    }

    private class NullListener implements Listener {
        @Override public void onPrepared(PlayerQueueItem item) {};
        @Override public void onStart(PlayerQueueItem item) {};
        @Override public void onPlay(PlayerQueueItem item) {};
        @Override public void onPause(PlayerQueueItem item) {};
        @Override public void onError(PlayerQueueItem item) {};
        @Override public void onComplete(PlayerQueueItem item) {};
        @Override public void onStop(PlayerQueueItem item) {};
        @Override public void onProgress(PlayerQueueItem item) {};
    }

    public PlayerQueueItem(Context context, Station station, StationNextSong stationNextSong, float volume, int initialPosition) {
        this.context = context;
        this.station = station;
        this.stationNextSong = stationNextSong;
        this.volume = volume;
        this.initialPosition = initialPosition;

        stopped = false;
        startOnReady = false;
        listener = new NullListener();

        monitorProgress = false;
        // A no-argument Handler binds to the constructing thread's Looper, so items must be built
        // on a thread with a Looper, and progress callbacks run on that thread.
        progressHandler = new Handler();
        progressRunnable = newProgressRunnable();
    }

    private Runnable newProgressRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (monitorProgress) {
                    updateProgress();
                    // Checked again because the onProgress listener may call stopProgress, and
                    // posting after that would restart the chain.
                    if (monitorProgress) {
                        progressHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
                    }
                }
            }
        };
    }

    protected void updateProgress() {
        listener.onProgress(PlayerQueueItem.this);
    }

    public void setStartOnReady(boolean value) {
        startOnReady = value;
    }

    public boolean getStartOnReady() {
        return startOnReady;
    }

    public void setListener(Listener value) {
        listener = value;
    }

    protected void startProgress() {
        // Stopping first means a repeated call leaves a single chain instead of two posting in
        // parallel.
        stopProgress();
        monitorProgress = true;
        progressHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
    }

    protected void stopProgress() {
        monitorProgress = false;
        progressHandler.removeCallbacks(progressRunnable);
    }

    public abstract void prepareAsync();
    public abstract boolean isReady();

    public abstract int getDuration();
    public abstract int getCurrentPosition();
    public void setVolume(float value) {
        volume = value;
    }
    public float getVolume() {
        return volume;
    }

    // Start it for the first time.
    public void start() {
        if (stopped) {
            throw new IllegalStateException("Unable to start item in stopped state");
        }
        doStart();
    }
    // Use this from pause -> play
    public void play() {
        if (stopped) {
            throw new IllegalStateException("Unable to play item in stopped state");
        }
        doPlay();
    }
    // Use this from play -> pause
    public void pause() {
        if (stopped) {
            throw new IllegalStateException("Unable to pause item in stopped state");
        }
        doPause();
    }
    // Once stopped, the item can no longer be started, played or paused.
    public void stop() {
        if (stopped) {
            throw new IllegalStateException("Unable to stop item in stopped state");
        }
        doStop();
        stopped = true;
    }

    /**
     * Here release only halts progress reporting; subclasses can override it to free their own
     * resources.
     */
    public void release() {
        stopProgress();
    }

    /**
     * Throws through stop() if the item is already stopped, and release is then skipped.
     */
    public void stopAndRelease() {
        stop();
        release();
    }

    public abstract boolean isPlaying();

    public StationNextSong getStationNextSong() {
        return stationNextSong;
    }

    @Override
    public String toString() {
        return String.format("%s<%s - %s>", getClass().getSimpleName(), stationNextSong.getSong(), stationNextSong.getListenUrl());
    }

    protected abstract void doStart();
    protected abstract void doPlay();
    protected abstract void doPause();
    protected abstract void doStop();
}
