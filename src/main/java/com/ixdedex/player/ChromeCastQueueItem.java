/*
 * Plays a station's next song on a Cast receiver through RemoteMediaPlayer, reporting lifecycle
 * events to the inherited listener. prepareAsync loads the media without autoplay, attaching the
 * station and song as JSON custom data, and marks the item ready once the load succeeds. doStart
 * then seeks to initialPosition and resumes playback in one request, and the started flag sends
 * later doPlay calls to a plain resume instead. Start, play, pause and complete events are not
 * fired by those commands. Instead updateProgress compares the receiver's reported player state
 * with lastPlayerState and fires them on each transition.
 */
package com.ixdedex.player;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCastQueueItem extends PlayerQueueItem {
    private static final String LOG_TAG = ChromeCastQueueItem.class.getSimpleName();

    private GoogleApiClient apiClient;
    private RemoteMediaPlayer remoteMediaPlayer;
    /**
     * Set once an idle state is seen after playback began; from then on updateProgress returns at
     * once.
     */
    private boolean firedOnComplete;
    private boolean ready; // fully loaded and ready to start.
    /**
     * True only after doStart's seek succeeds; doPlay uses it to choose between start() and a
     * plain resume.
     */
    private boolean started;
    /**
     * UNKNOWN means onStart has not fired yet; updateProgress stays in that branch until the
     * receiver reports playing or buffering.
     */
    private int lastPlayerState;

    public ChromeCastQueueItem(Context context, GoogleApiClient apiClient, RemoteMediaPlayer remoteMediaPlayer, Station station, StationNextSong stationNextSong, float volume, int initialPosition) {
        super(context, station, stationNextSong, volume, initialPosition);
        this.apiClient = apiClient;
        this.remoteMediaPlayer = remoteMediaPlayer;
        this.firedOnComplete = false;
        this.ready = false;
        this.started = false;
        this.lastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    @Override
    public void prepareAsync() {
        JSONObject customData = new JSONObject();

        try {
            customData.put("station", station.toJSON());
            customData.put("station-next-song", stationNextSong.toJSON());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to serialize item state to json", e);
            listener.onError(this);
        }

        // Only a version equal to "aac" maps to audio/mp4; every other value, including one in
        // another letter case, is sent as audio/mp3.
        String songVersion = "audio/mp3";
        if (stationNextSong.getVersion().equals("aac")) {
            songVersion = "audio/mp4";
        }


        MediaInfo mediaInfo = new MediaInfo.Builder(
                stationNextSong.getListenUrl())
                .setContentType(songVersion)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setCustomData(customData)
                .build();

        try {
            // Autoplay is false, so the receiver holds the loaded media until doStart's seek
            // resumes it at initialPosition.
            remoteMediaPlayer.load(apiClient, mediaInfo, false).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    if (result.getStatus().isSuccess()) {
                        ready = true;
                        // The stopped check keeps a stop that arrived while the load was pending
                        // from being undone by a late start.
                        if (startOnReady && !stopped) {
                            start();
                        }
                    } else {
                        ChromeCastQueueItem.this.listener.onError(ChromeCastQueueItem.this);
                    }
                }
            });
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Problem occurred with media during loading", e);
            ChromeCastQueueItem.this.listener.onError(ChromeCastQueueItem.this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Problem opening media during loading", e);
            ChromeCastQueueItem.this.listener.onError(ChromeCastQueueItem.this);
        }
    }

    @Override
    public void setVolume(float v) {
        super.setVolume(v);
        // Besides the inherited bookkeeping, the level is pushed to the Cast application so the
        // receiver's volume changes too.
        ChromeCastManager.getApplication().setVolume(v);
    }


    @Override
    protected void doStart() {
        // RESUME_STATE_PLAY makes the seek also begin playback; onStart is fired later by
        // updateProgress when the receiver reports playing.
        remoteMediaPlayer.seek(apiClient, initialPosition, RemoteMediaPlayer.RESUME_STATE_PLAY).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                if (mediaChannelResult.getStatus().isSuccess()) {
                    startProgress();
                    started = true;
                } else {
                    // A failed seek leaves started false, so the next doPlay call tries start()
                    // again.
                    Log.e(LOG_TAG, "Unable to start: " + mediaChannelResult.getStatus().getStatusCode());
                }
            }
        });
    }

    @Override
    protected void doPlay() {
        if (!started) {
            start();
        } else {
            remoteMediaPlayer.play(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    if (mediaChannelResult.getStatus().isSuccess()) {
                        startProgress();
                    } else {
                        Log.e(LOG_TAG, "Unable to play: " + mediaChannelResult.getStatus().getStatusCode());
                    }
                }
            });
        }
    }

    @Override
    protected void doPause() {
        // The pause result is ignored; onPause fires from updateProgress once the receiver reports
        // PAUSED.
        remoteMediaPlayer.pause(apiClient);
    }

    @Override
    protected void doStop() {
        stopProgress();
        remoteMediaPlayer.stop(apiClient);
        // onStop fires right away, without waiting for the receiver to confirm the stop.
        listener.onStop(this);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isPlaying() {
        MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
        boolean result;

        if (mediaStatus == null) {
            result = false;
        } else {
            result = isPlayingOrBuffering(mediaStatus.getPlayerState());
        }

        return result;
    }

    @Override
    public int getDuration() {
        return (int)remoteMediaPlayer.getStreamDuration();
    }

    @Override
    public int getCurrentPosition() {
        MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
        // Returns 0 until the receiver has reported a status.
        return mediaStatus == null ? 0 : (int)mediaStatus.getStreamPosition();
    }

    @Override
    protected void updateProgress() {
        if (firedOnComplete) {
            Log.e(LOG_TAG, "Progress update on completed item " + this + ".");
            return;
        }

        super.updateProgress();
        MediaStatus mediaStatus = remoteMediaPlayer.getMediaStatus();
        if (mediaStatus == null) {
            return;
        }
        int currentPlayerState = mediaStatus.getPlayerState();

        // Example sequence: UNKNOWN to BUFFERING fires onStart; BUFFERING to PLAYING fires
        // nothing; PLAYING to PAUSED fires onPause and stops progress; PAUSED to PLAYING fires
        // onPlay and restarts it.
        if (lastPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
            if (isPlayingOrBuffering(currentPlayerState)) {
                listener.onStart(this);
                lastPlayerState = currentPlayerState;
            }
        } else {
            // Any IDLE state after onStart counts as completion: onComplete fires once and
            // progress stops.
            if (currentPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
                if (!firedOnComplete) {
                    listener.onComplete(this);
                    firedOnComplete = true;
                    stopProgress();
                }
            } else if (currentPlayerState != lastPlayerState) {
                if (isPlayingOrBuffering(currentPlayerState) && !isPlayingOrBuffering(lastPlayerState)) {
                    listener.onPlay(this);
                    startProgress();
                } else if (currentPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
                    listener.onPause(this);
                    stopProgress();
                }
            }
            // Recorded even when no event fired, such as BUFFERING to PLAYING, so the next tick
            // compares against the latest state.
            lastPlayerState = currentPlayerState;
        }
    }

    private boolean isPlayingOrBuffering(int playerState) {
        // Buffering counts as playing, so a buffering stall does not produce pause or play events.
        return playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

}
