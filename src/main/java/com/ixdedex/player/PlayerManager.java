/*
 * Plays a station's songs one after another. It fetches each next song from the station, wraps it
 * in a queue item, and keeps one current item plus a small look-ahead queue. Control runs from
 * start through maybeQueueNextSong to station.getNextSong, whose success handler calls setupSong.
 * setupSong makes the item current, starting it if shouldBePlaying, or queues it. When a song
 * starts, the server is told and the next song is prefetched; when it completes, next() promotes
 * the queued item or fetches again. Fetch and play failures are timestamped, and more than three
 * in a minute blocks automatic fetches. start may be called only once, and stop() is final.
 */
package com.ixdedex.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixdedex.model.API;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Client;
import com.ixdedex.model.NotifyPlayResponse;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerManager {
    private static final String LOG_TAG = "PlayerManager";

    private Context context;
    private Station station;
    private Artist requestArtist;

    /**
     * The song being played or prepared; it is null between songs, and the getters below then
     * return defaults such as 0, false or null.
     */
    private PlayerQueueItem currentItem;
    /**
     * Items already being prepared ahead of the current one; next() takes from here before it
     * fetches anything.
     */
    private Queue<PlayerQueueItem> itemQueue;
    private float volume;

    /**
     * Timestamps of fetch and play failures, trimmed to the last ten minutes on each add and
     * counted by recentActionErrorRateExceeded.
     */
    private List<ActionError> actionErrorList;

    /**
     * True while a getNextSong request is outstanding, so that a second fetch is never issued at
     * the same time.
     */
    private boolean fetching;
    private long fetchCount;
    /**
     * The last fetch failure or rate-limit error, cleared by the next successful fetch.
     */
    private Throwable fetchNextError;
    private boolean started;
    /**
     * Set by stop() and never cleared, so that no fetch starts during or after shutdown.
     */
    private boolean stopping;
    private boolean stopped;
    /**
     * The last known skippable state; listeners hear of it only through syncSkipState, which
     * reports changes.
     */
    private boolean canSkip;

    /**
     * Whether the user wants audio; setupSong starts a new current item only when this is true.
     */
    protected boolean shouldBePlaying;

    private Listener listener;

    /**
     * One timestamped failure, used only for rate counting.
     */
    private static class ActionError {
        public static enum Type {
            FETCH_NEXT_SONG,
            PLAY_SONG
        };

        public Type type;
        public Date time;

        public ActionError(Type type, Date time) {
            this.type = type;
            this.time = time;
        }
    }

    public static interface Listener {
        public void onFetchNextStart(PlayerManager manager);
        public void onFetchNextSuccess(PlayerManager manager, StationNextSong nextSong);
        public void onFetchNextError(PlayerManager manager, Throwable exception);
        public void onSongPrepare(PlayerManager manager, StationNextSong nextSong);
        public void onSongStart(PlayerManager manager, StationNextSong nextSong);
        public void onSongComplete(PlayerManager manager, StationNextSong nextSong, boolean stopped);
        public void onSongProgress(PlayerManager manager, StationNextSong nextSong);
        public void onSongError(PlayerManager manager, StationNextSong nextSong);
        public void onSongPlay(PlayerManager manager, StationNextSong nextSong);
        public void onSongPause(PlayerManager manager, StationNextSong nextSong);
        public void onNextStateChange(PlayerManager manager, boolean canCallNext);
    }

    private class NullListener implements Listener {
        @Override public void onFetchNextStart(PlayerManager manager) {};
        @Override public void onFetchNextSuccess(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onFetchNextError(PlayerManager manager, Throwable exception) {};
        @Override public void onSongPrepare(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onSongStart(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onSongComplete(PlayerManager manager, StationNextSong nextSong, boolean stopped) {};
        @Override public void onSongProgress(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onSongError(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onSongPlay(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onSongPause(PlayerManager manager, StationNextSong nextSong) {};
        @Override public void onNextStateChange(PlayerManager manager, boolean canCallNext) {};
    }

    /**
     * A snapshot of the current song, position, playing flag and skip flag, which can be parcelled
     * and later passed to start(ResumeState).
     */
    public static class ResumeState implements Parcelable {
        public final StationNextSong stationNextSong;
        public final int position;
        public final boolean isPlaying;
        public final boolean canSkip;

        public ResumeState(StationNextSong stationNextSong, int position, boolean isPlaying, boolean canSkip) {
            this.stationNextSong = stationNextSong;
            this.position = position;
            this.isPlaying = isPlaying;
            this.canSkip = canSkip;
        }

        @Override
        public String toString() {
            return String.format("<%s>(song:%s, position:%s, isPlaying:%s",
                    getClass().getSimpleName(), stationNextSong, position, isPlaying);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<ResumeState> CREATOR = new Parcelable.Creator<ResumeState>() {
            public ResumeState createFromParcel(Parcel in) {
                return new ResumeState(in);
            }

            public ResumeState[] newArray(int size) {
                return new ResumeState[size];
            }
        };

        /**
         * The song goes out as its JSON text and is read back as JSON.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the order the Parcel constructor reads them back, with
            // booleans as 1 or 0 ints; a change to one side must be made to the other.
            dest.writeString(stationNextSong.toJSON().toString());
            dest.writeInt(position);
            dest.writeInt(isPlaying ? 1 : 0);
            dest.writeInt(canSkip ? 1 : 0);
        }

        protected ResumeState(Parcel parcel) {
            String nextSongString = parcel.readString();
            try {
                stationNextSong = new StationNextSong(new JSONObject(nextSongString));
            } catch (JSONException ex) {
                // Song text that is not valid JSON makes unparcelling fail with an unchecked
                // exception rather than a null song.
                throw new RuntimeException(ex);
            }
            position = parcel.readInt();
            isPlaying = parcel.readInt() != 0;
            canSkip = parcel.readInt() != 0;
        }
    }

    /**
     * canSkip starts true and listener starts as a NullListener, so callbacks can fire safely
     * before setListener is called.
     */
    public PlayerManager(Context context, Station station, Artist requestArtist, float volume) {
        this.context = new ContextWrapper(context);

        this.station = station;
        this.requestArtist = requestArtist;
        this.volume = volume;

        itemQueue = new ArrayDeque<PlayerQueueItem>();
        actionErrorList = new ArrayList<ActionError>();
        fetching = false;
        fetchCount = 0;
        started = false;
        stopped = false;
        canSkip = true;
        shouldBePlaying = false;
        listener = new NullListener();
    }

    public void setListener(Listener value) {
        listener = value;
    }

    private void addActionError(ActionError.Type type, Date time) {
        ActionError actionError = new ActionError(type, time);
        actionErrorList.add(actionError);
        pruneActionErrorList();
    }

    /**
     * Rebuilds the list with only the errors at most 600 whole seconds old; seconds are truncated,
     * so an error 600.9 s old is kept and one 601 s old is dropped.
     */
    private void pruneActionErrorList() {
        int keepWithinSeconds = 60 * 10;
        Date now = new Date();
        List<ActionError> newActionErrorList = new ArrayList<ActionError>();
        for (ActionError actionError : actionErrorList) {
            long elapsedTimeSeconds = (now.getTime() - actionError.time.getTime()) / 1000;
            if (elapsedTimeSeconds <= keepWithinSeconds) {
                newActionErrorList.add(actionError);
            }
        }
        actionErrorList = newActionErrorList;
    }

    /**
     * Counts the errors whose truncated age is at most 60 s and trips only above three: errors 5,
     * 20, 40 and 59 s old give 4 > 3, true, while three such errors give false.
     */
    private boolean recentActionErrorRateExceeded() {
        int maxErrors = 3;
        int keepWithinSeconds = 60;

        int numErrors = 0;
        Date now = new Date();
        for (ActionError actionError : actionErrorList) {
            long elapsedTimeSeconds = (now.getTime() - actionError.time.getTime()) / 1000;
            if (elapsedTimeSeconds <= keepWithinSeconds) {
                ++numErrors;
            }
        }
        return numErrors > maxErrors;
    }

    /**
     * Fetches only when no fetch is outstanding, the manager is not stopping, and the queue has
     * room or nothing is current. With the default max of 1, a playing song and an empty queue
     * fetch, but a playing song with one queued item does not.
     */
    protected void maybeQueueNextSong(boolean userRequest) {
        if (!fetching && !stopping && (itemQueue.size() < getMaxQueueSize() || currentItem == null)) {
            // User requests bypass the rate limit. Automatic ones only record the error, without
            // telling the listener, and it then surfaces through hasFetchNextError.
            if (!userRequest && recentActionErrorRateExceeded()) {
                fetchNextError = new API.Exception("Too many recent errors");
            } else {
                // Set before the request is issued, so any call made while the request is in
                // flight is skipped.
                fetching = true;
                Artist artistParam = null;
                // Only the first fetch carries the requested artist.
                if (fetchCount == 0) {
                    artistParam = requestArtist;
                }
                fetchCount++;
                station.getNextSong(context, "aac", Station.CoverArtSize.SIZE_800, true, artistParam, new API.ObjectResponseHandler<StationNextSong>() {
                    @Override
                    public void onSuccess(StationNextSong result) {
                        PlayerManager manager = PlayerManager.this;
                        manager.fetching = false;
                        manager.fetchNextError = null;
                        // Fetch events reach the listener only when nothing is current, that is
                        // when the user is waiting; background prefetches stay silent.
                        if (manager.currentItem == null) {
                            manager.listener.onFetchNextSuccess(manager, result);
                        }
                        setupSong(result, 0);
                    }
                    @Override
                    public void onError(Throwable error) {
                        Log.e(LOG_TAG, "Unable to get the next song: " + error);

                        PlayerManager manager = PlayerManager.this;
                        manager.fetching = false;
                        manager.fetchNextError = error;
                        if (manager.currentItem == null) {
                            manager.listener.onFetchNextError(manager, error);
                        }

                        // A failed fetch adds to the error count but does not retry; the next call
                        // to play or next tries again.
                        addActionError(ActionError.Type.FETCH_NEXT_SONG, new Date());
                    }
                });
                if (currentItem == null) {
                    listener.onFetchNextStart(this);
                }
            }
        }
    }

    /**
     * Updates canSkip and notifies the listener only when the value actually changes, so repeated
     * server replies cause no duplicate events.
     */
    private void syncSkipState(boolean newCanSkip) {
        if (canSkip != newCanSkip) {
            canSkip = newCanSkip;
            listener.onNextStateChange(this, newCanSkip);
        }
    }

    /**
     * Factory hook that every song passes through; a subclass can override it to use another kind
     * of queue item.
     */
    protected PlayerQueueItem makePlayerQueueItem(StationNextSong stationNextSong, int position) {
        return new MediaPlayerQueueItem(context, station, stationNextSong, volume, position);
    }

    /**
     * Builds an item for the song at startPosition in milliseconds as the item reports it (0 for
     * fresh songs, the saved position on resume), wires its events back here, places it, then
     * begins preparing it.
     */
    protected void setupSong(final StationNextSong nextSong, int startPosition) {
        final PlayerQueueItem queueItem = makePlayerQueueItem(nextSong, startPosition);

        // The song's own skippable flag applies once it is current; the server's notifyPlay reply
        // may override it once playback starts.
        if (currentItem == null) {
            syncSkipState(nextSong.getSkippable());
        }

        queueItem.setListener(new PlayerQueueItem.Listener() {
            @Override
            public void onPrepared(PlayerQueueItem item) {
            }

            @Override
            public void onStart(PlayerQueueItem item) {
                final PlayerManager manager = PlayerManager.this;
                manager.listener.onSongStart(manager, item.getStationNextSong());

                manager.station.notifyPlay(manager.context, item.getStationNextSong().getSong(), false, new API.ObjectResponseHandler<NotifyPlayResponse>() {
                    @Override
                    public void onSuccess(NotifyPlayResponse result) {
                        syncSkipState(result.getSkippable());
                    }
                    @Override
                    public void onError(Throwable error) {
                        Log.e(LOG_TAG, String.format("Unable to notify the server that %s was started", nextSong.getSong()), error);
                    }
                });

                manager.maybeQueueNextSong(false);
            }

            // Reports completion with stopped=true and drops the current reference; no next song
            // is started from here.
            @Override
            public void onStop(PlayerQueueItem item) {
                PlayerManager manager = PlayerManager.this;
                manager.listener.onSongComplete(manager, item.getStationNextSong(), true);
                manager.currentItem = null;
            }

            @Override
            public void onPlay(PlayerQueueItem item) {
                PlayerManager manager = PlayerManager.this;
                manager.listener.onSongPlay(manager, item.getStationNextSong());
            }

            @Override
            public void onPause(PlayerQueueItem item) {
                PlayerManager manager = PlayerManager.this;
                manager.listener.onSongPause(manager, item.getStationNextSong());
            }

            @Override
            public void onError(PlayerQueueItem item) {
                PlayerManager manager = PlayerManager.this;
                manager.listener.onSongError(manager, item.getStationNextSong());
                // The failed item is released and dropped, and no next song is requested; the
                // error only adds to the rate count.
                item.release();
                manager.currentItem = null;

                addActionError(ActionError.Type.PLAY_SONG, new Date());
            }

            @Override
            public void onComplete(PlayerQueueItem item) {
                PlayerManager manager = PlayerManager.this;
                manager.listener.onSongComplete(manager, item.getStationNextSong(), false);

                item.release();
                manager.currentItem = null;
                manager.next(false);
            }

            @Override
            public void onProgress(PlayerQueueItem item) {
                PlayerManager manager = PlayerManager.this;
                manager.listener.onSongProgress(manager, item.getStationNextSong());
            }
        });

        // The first song becomes current and starts only if playback is wanted; while one is
        // current, later songs wait in the queue.
        if (currentItem == null) {
            currentItem = queueItem;
            if (shouldBePlaying) {
                startCurrent();
            }
        } else {
            itemQueue.add(queueItem);
        }

        // Both current and queued items start preparing at once, so a queued song is buffered
        // before it is needed.
        queueItem.prepareAsync();
    }

    /**
     * Requires a non-null currentItem. A ready item starts now; otherwise it is flagged to start
     * itself once preparation finishes.
     */
    private void startCurrent() {
        listener.onSongPrepare(this, currentItem.getStationNextSong());
        if (currentItem.isReady()) {
            currentItem.start();
        } else {
            currentItem.setStartOnReady(true);
        }
    }

    /**
     * ArrayDeque.remove throws NoSuchElementException on an empty queue, so callers check the size
     * first.
     */
    private void startFromQueue() {
        currentItem = itemQueue.remove();
        startCurrent();
    }

    /**
     * A second call throws. During doStart a resumed song starts only if the snapshot was playing,
     * and shouldBePlaying is set true once doStart returns.
     */
    public void start(ResumeState resumeState) {
        if (started) {
            throw new IllegalStateException("Manager has already been started");
        }
        doStart(resumeState);
        started = true;
        shouldBePlaying = true;
    }

    /**
     * Without a snapshot the first fetch is made as a user request, so past errors cannot block
     * it.
     */
    protected void doStart(ResumeState resumeState) {
        if (resumeState != null) {
            shouldBePlaying = resumeState.isPlaying;
            setupSong(resumeState.stationNextSong, resumeState.position);
        } else {
            maybeQueueNextSong(true);
        }
    }

    /**
     * With nothing current this acts as next(), a ready paused item resumes, and an item still
     * preparing is flagged to start when ready.
     */
    public void play(boolean userRequest) {
        shouldBePlaying = true;
        if (currentItem == null) {
            next(userRequest);
        } else if (currentItem.isReady()) {
            if (!currentItem.isPlaying()) {
                currentItem.play();
            }
        } else {
            currentItem.setStartOnReady(true);
        }
    }

    /**
     * Clearing the intent also keeps songs set up later from starting on their own.
     */
    public void pause() {
        shouldBePlaying = false;
        if (currentItem != null && currentItem.isPlaying()) {
            currentItem.pause();
        }
    }

    /**
     * Skips the current song: the server is told it was skipped, the item is stopped and released,
     * and then a queued item starts or a new song is fetched. shouldBePlaying is forced true so
     * the replacement plays.
     */
    public void next(boolean isUserRequest) {
        if (currentItem != null) {
            final Song skippedSong = currentItem.getStationNextSong().getSong();

            station.notifyPlay(context, skippedSong, true, new API.ObjectResponseHandler<NotifyPlayResponse>() {
                @Override
                public void onSuccess(NotifyPlayResponse result) {
                    syncSkipState(result.getSkippable());
                }
                @Override
                public void onError(Throwable error) {
                    Log.e(LOG_TAG, String.format("Unable to notify the server that %s was skipped", skippedSong), error);
                }
            });

            currentItem.stopAndRelease();
            currentItem = null;
            shouldBePlaying = true;
        }

        if (itemQueue.size() > 0) {
            startFromQueue();
        } else {
            maybeQueueNextSong(isUserRequest);
        }
    }

    // Stops and releases everything for good. Do not confuse with pause.
    public void stop() {
        if (stopped) {
            throw new IllegalStateException("Manager was already been stopped");
        }
        stopping = true;

        Client.cancelAllRequests(context);

        shouldBePlaying = false;
        if (currentItem != null) {
            currentItem.stopAndRelease();
            currentItem = null;
        }
        for (PlayerQueueItem item : itemQueue) {
            item.stopAndRelease();
        }
        stopped = true;
    }

    public Station getStation() {
        return station;
    }

    public StationNextSong getStationNextSong() {
        return currentItem == null ? null : currentItem.getStationNextSong();
    }

    public boolean isPlaying() {
        return currentItem == null ? false : currentItem.isPlaying();
    }

    /**
     * True only while the user is waiting with nothing current; background prefetches do not
     * count.
     */
    public boolean isFetchingNextSong() {
        return currentItem == null && fetching;
    }

    /**
     * An error is reported only when nothing is current or queued, so a failed prefetch stays
     * hidden while a song plays.
     */
    public boolean hasFetchNextError() {
        return currentItem == null && itemQueue.size() <= 0 && fetchNextError != null;
    }

    public Throwable getFetchNextError() {
        return hasFetchNextError() ? fetchNextError : null;
    }

    public boolean isBuffering() {
        return currentItem == null ? false : !currentItem.isReady();
    }

    public int getDuration() {
        return currentItem == null ? 0 : currentItem.getDuration();
    }

    public int getCurrentPosition() {
        return currentItem == null ? 0 : currentItem.getCurrentPosition();
    }

    /**
     * The stored volume is also passed to items made later by makePlayerQueueItem.
     */
    public void setVolume(float volume) {
        if (currentItem != null) {
            currentItem.setVolume(volume);
        }
        for (PlayerQueueItem item : itemQueue) {
            item.setVolume(volume);
        }
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * With nothing current, next is always allowed, since it then only starts or fetches a song.
     */
    public boolean canCallNext() {
        return currentItem == null ? true : canSkip;
    }

    public boolean outputIsLocal() {
        return true;
    }

    /**
     * One song of look-ahead; subclasses override it to buffer more.
     */
    protected int getMaxQueueSize() {
        return 1;
    }

    /**
     * Returns null when nothing is current, so there is nothing to resume.
     */
    public ResumeState getResumeState() {
        StationNextSong stationNextSong = getStationNextSong();
        return stationNextSong == null ? null : new ResumeState(stationNextSong, getCurrentPosition(), isPlaying(), canCallNext());
    }

    /**
     * Reports false when there is no active network at all.
     */
    private boolean networkIsConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        return activeNetInfo == null ? false : activeNetInfo.isConnected();
    }
}
