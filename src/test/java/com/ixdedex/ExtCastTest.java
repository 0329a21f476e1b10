/*
 * Drives playback moving between the local player service and a cast device, one step after
 * another in a single test. A station is fetched from the stub server and started locally; the
 * toolbar's route button then connects and disconnects, and positions are compared on the main
 * looper's clock, which advance moves forward. The steps cover a station switch while casting, a
 * disconnect with scanning stopped, a pause carried over to the device, and a pause carried back
 * while the local song prepares.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaStatus;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.model.Station;
import com.ixdedex.player.ChromeCastApplication;
import com.ixdedex.player.ChromeCastManager;
import com.ixdedex.player.model.UserRecentStationStartContext;
import com.ixdedex.service.PlayerService;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Job 23: the toolbar's cast button moves the playing station to the cast device and back. */
public class ExtCastTest extends AppTest {

    /**
     * Package-visible so other tests fetch stations the same way; the one-element array carries
     * the answer out of the handler, and an error fails the test.
     */
    static Station station(int id) throws Exception {
        final Station[] station = new Station[1];
        Station.get(app(), id, new API.ObjectResponseHandler<Station>() {
            public void onSuccess(Station result) { station[0] = result; }
            public void onError(Throwable error) { fail(error.toString()); }
        });
        await(() -> station[0] != null);
        return station[0];
    }

    /**
     * Moves the main looper's clock forward and runs what was posted in that span; playback
     * positions follow this clock, so 20 seconds give at least 20000 ms.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void castButtonMovesPlaybackToTheDeviceAndBack() throws Exception {
        // Every source reports 600000 ms of length and no preparation delay, so local play starts
        // at once and one song outlasts all the steps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        signIn();
        app().startStation(station(3), new UserRecentStationStartContext());
        Intent start = shadowOf(app()).getNextStartedService();
        // The service is built from the intent that startStation queued and given start id 1.
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        PlayerService service = controller.get();
        await(service::isPlaying);
        advance(20);
        int localPosition = service.getCurrentPosition();
        assertTrue(localPosition >= 20000);

        UserRecentStationsActivity activity = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        // The cast button lives as the action view of this toolbar item.
        MenuItem castItem = activity.getToolbar().getMenu().findItem(R.id.action_chrome_cast);
        // The item's visibility can change after setup, so the test idles until it shows.
        await(castItem::isVisible);
        MediaRouteButton castButton = (MediaRouteButton) castItem.getActionView();

        castButton.performClick();
        // Both must hold: casting started, and the service reports playback through the device.
        await(() -> ChromeCastManager.isCasting() && service.isPlaying());
        ChromeCastApplication cast = ChromeCastManager.getApplication();
        assertEquals(ChromeCastApplication.State.RUNNING, cast.getState());
        MediaStatus status = cast.getRemoteMediaPlayer().getMediaStatus();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, status.getPlayerState());
        // The device resumes at or after the point where local playback stood.
        assertTrue(status.getStreamPosition() >= localPosition);
        advance(10);
        int castPosition = service.getCurrentPosition();
        // While casting, the service's position is the device's stream position.
        assertEquals(cast.getRemoteMediaPlayer().getMediaStatus().getStreamPosition(), castPosition);
        assertTrue(castPosition >= localPosition + 10000);

        // Another station picked while casting plays on the device from its start.
        service.onStartCommand(PlayerService.newStartIntent(app(), station(7), new UserRecentStationStartContext(), null), 0, 2);
        await(() -> service.getStation().getId() == 7 && service.isPlaying());
        // Under one second into the new song, so it did not inherit the earlier position.
        assertTrue(cast.getRemoteMediaPlayer().getMediaStatus().getStreamPosition() < 1000);
        advance(10);
        castPosition = service.getCurrentPosition();

        // Scanning stopped, as when the screen pauses: the disconnect still brings playback back.
        ChromeCastManager.stopScanning();
        castButton.performClick();
        await(() -> !ChromeCastManager.isCasting() && service.isPlaying());
        assertEquals(ChromeCastApplication.State.STOPPED, cast.getState());
        assertEquals(7, service.getStation().getId());
        // Back on the device the position does not step back behind what the device had reached.
        assertTrue(service.getCurrentPosition() >= castPosition);

        // Paused, the station moves to the device paused, and plays there once play is pressed.
        service.pause();
        castButton.performClick();
        await(() -> ChromeCastManager.isCasting() && ChromeCastManager.getApplication().getRemoteMediaPlayer() != null
                && ChromeCastManager.getApplication().getRemoteMediaPlayer().getMediaStatus() != null);
        // The device took the station paused; play on the service then starts it there.
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, ChromeCastManager.getApplication().getRemoteMediaPlayer().getMediaStatus().getPlayerState());
        service.play();
        await(service::isPlaying);

        // Paused again, it comes back paused; play pressed while the song prepares starts it once ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 1000));
        service.pause();
        castButton.performClick();
        // A next song on the service shows the local player has taken the station back.
        await(() -> !ChromeCastManager.isCasting() && service.getStationNextSong() != null);
        service.play();
        // Two seconds cover the one-second preparation, after which the queued play must have
        // started it.
        advance(2);
        assertTrue(service.isPlaying());
        // Tears the service down so it does not outlive the test.
        controller.destroy();
    }
}
