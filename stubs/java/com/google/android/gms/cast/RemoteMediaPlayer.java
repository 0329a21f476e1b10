// Stand-in for Google Play services (cast): that SDK is not served by any public registry.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Media channel to the stand-in receiver, which plays in memory: commands update the MediaStatus
 * at once and answer on the main thread. Stream durations are unknown (0).
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    private static final int STATUS_FAILED = 2100;

    private MediaStatus mediaStatus;

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    /**
     * Receiver messages are ignored here; the Cast SDK reads media status from them.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public long getStreamDuration() {
        // Always 0 here; the Cast SDK gives the loaded media's duration.
        return 0;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return answer(client.isConnected());
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo,
            boolean autoplay) {
        return update(client, true, autoplay ? MediaStatus.PLAYER_STATE_PLAYING
                : MediaStatus.PLAYER_STATE_PAUSED, 0);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position,
            int resumeState) {
        int state = resumeState == RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                : resumeState == RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED
                : mediaStatus == null ? 0 : mediaStatus.getPlayerState();
        return update(client, false, state, position);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return update(client, false, MediaStatus.PLAYER_STATE_PLAYING, -1);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return update(client, false, MediaStatus.PLAYER_STATE_PAUSED, -1);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return update(client, false, MediaStatus.PLAYER_STATE_IDLE, -1);
    }

    /**
     * Moves to the given state at the given position (-1 keeps the current one). Fails without
     * a connection, or, unless this is a load, when no media is loaded or it was stopped.
     */
    private PendingResult<MediaChannelResult> update(GoogleApiClient client, boolean load,
            int playerState, long position) {
        boolean ok = client.isConnected() && (load || (mediaStatus != null
                && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE));
        if (ok) {
            long at = position >= 0 ? position : mediaStatus.getStreamPosition();
            mediaStatus = new MediaStatus(playerState, at);
        }
        return answer(ok);
    }

    private static PendingResult<MediaChannelResult> answer(boolean ok) {
        final Status status = new Status(ok ? 0 : STATUS_FAILED);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public interface MediaChannelResult extends Result {
    }
}
