// Stand-in for Google Play services (cast): that SDK is not served by any public registry.
package com.google.android.gms.cast;

import android.os.SystemClock;

/**
 * A snapshot of the stand-in receiver's player; the position advances with time while playing.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int playerState;
    private final long position;
    private final long since;

    MediaStatus(int playerState, long position) {
        this.playerState = playerState;
        this.position = position;
        this.since = SystemClock.elapsedRealtime();
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * Unlike the Cast SDK, this grows with time while playing.
     */
    public long getStreamPosition() {
        if (playerState == PLAYER_STATE_PLAYING) {
            return position + SystemClock.elapsedRealtime() - since;
        }
        return position;
    }
}
