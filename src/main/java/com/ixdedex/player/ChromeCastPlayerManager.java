/*
 * Plays a station on the cast device rather than locally, on top of the shared player manager
 * logic. Starting is deferred through the cast manager until the cast application is RUNNING. The
 * station is then started on the receiver, and once that send succeeds, playback resumes from a
 * saved state or queues the next song. Queue items are built against the current application's API
 * client and remote media player, and volume changes reach the device only while the application
 * runs.
 */
package com.ixdedex.player;

import android.content.Context;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;

public class ChromeCastPlayerManager extends PlayerManager {
  private static final String LOG_TAG = ChromeCastPlayerManager.class.getSimpleName();

  private Context context;

  public ChromeCastPlayerManager(
      Context context, Station station, Artist requestArtist, float volume) {
    super(context, station, requestArtist, volume);

    this.context = context;
  }

  @Override
  public void doStart(final ResumeState resumeState) {
    // If the application is already RUNNING this runs now; otherwise it replaces any action
    // waiting for the application's onStart.
    ChromeCastManager.setApplicationStartedAction(new ChromeCastManager.Action() {
      @Override
      public void performAction() {
        ChromeCastApplication.StartStationListener listener =
            new ChromeCastApplication.StartStationListener() {
          @Override
          public void onStart() {
            if (resumeState != null) {
              // With a resume state, the saved song, position and playing flag are restored
              // instead of queuing a new song.
              shouldBePlaying = resumeState.isPlaying;
              setupSong(resumeState.stationNextSong, resumeState.position);
            } else {
              maybeQueueNextSong(true);
            }
          }

          @Override
          public void onStartError() {}
        };

        ChromeCastApplication application = ChromeCastManager.getApplication();
        application.startStation(getStation(), listener);
      }
    });
  }

  @Override
  protected PlayerQueueItem makePlayerQueueItem(
      StationNextSong stationNextSong, int initialPosition) {
    // The application is read when each item is made, so items target the current session; an
    // application must exist by then.
    ChromeCastApplication application = ChromeCastManager.getApplication();
    GoogleApiClient apiClient = application.getApiClient();
    RemoteMediaPlayer remoteMediaPlayer = application.getRemoteMediaPlayer();

    return new ChromeCastQueueItem(context, apiClient, remoteMediaPlayer,
        getStation(), stationNextSong, getVolume(), initialPosition);
  }

  @Override
  public void setVolume(float volume) {
    // The superclass keeps the value, so queue items created later get it through getVolume.
    super.setVolume(volume);

    ChromeCastApplication application = ChromeCastManager.getApplication();
    // The device takes the volume only while the application is RUNNING; until then it is kept
    // here.
    if (application != null && ChromeCastApplication.State.RUNNING.equals(application.getState())) {
      application.setVolume(volume);
    }
  }

  @Override
  public boolean outputIsLocal() {
    return false;
  }

  @Override
  protected int getMaxQueueSize() {
    return 0;
  }
}
