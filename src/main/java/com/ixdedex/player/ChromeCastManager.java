/*
 * Holds process-wide cast state in static fields and connects media router route selection to the
 * cast application and to the player service. maybeInit must run first, because it creates the
 * router and selector that the other methods use; it builds a selector for cast devices able to
 * run the configured application id and registers one callback. Selecting a route starts an
 * application on that route's device and restarts the current station once the application is
 * running. Unselecting stops the application and restarts the station locally. Route additions and
 * removals are rebroadcast as a device-list-changed event.
 */
package com.ixdedex.player;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.model.Station;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.service.PlayerService;

public class ChromeCastManager {
  private static final String LOG_TAG = ChromeCastManager.class.getSimpleName();

  private static String applicationId;
  private static MediaRouter mediaRouter;
  private static MediaRouteSelector mediaRouteSelector;
  private static CastDevice castDevice;
  private static ChromeCastApplication application;
  /**
   * Makes maybeInit run its setup once; later calls return without doing anything.
   */
  private static boolean initialized;
  private static MediaRouterCallback mediaRouterCallback;
  /**
   * A single pending action, run at the application's next onStart; setting another one before
   * then replaces it.
   */
  private static Action applicationStartedAction;

  public static void maybeInit() {
    if (isEnabled() && !initialized) {
      applicationId =
          MainApplication.getInstance().getString(R.string.chrome_cast_app_id);
      mediaRouter = MediaRouter.getInstance(MainApplication.getInstance());

      MediaRouteSelector.Builder mediaRouteSelectorBuilder = new MediaRouteSelector.Builder();
      mediaRouteSelectorBuilder.addControlCategory(
          CastMediaControlIntent.categoryForCast(applicationId));
      mediaRouteSelector = mediaRouteSelectorBuilder.build();

      mediaRouterCallback = new MediaRouterCallback();
      mediaRouter.addCallback(
          mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

      initialized = true;
    }
  }

  public static CastDevice getCastDevice() {
    return castDevice;
  }

  public static ChromeCastApplication getApplication() {
    return application;
  }

  public static MediaRouter getMediaRouter() {
    return mediaRouter;
  }

  public static MediaRouteSelector getMediaRouteSelector() {
    return mediaRouteSelector;
  }

  /**
   * The application is started before the action is set, so when the same device already has a
   * RUNNING application, the action runs at once inside setApplicationStartedAction.
   */
  private static void startApplicationAndRemotePlayback(CastDevice castDevice) {
    ChromeCastManager.startApplication(castDevice);

    ChromeCastManager.setApplicationStartedAction(new Action() {
      @Override
      public void performAction() {
        PlayerService playerService =
            MainApplication.getInstance().getPlayerService();

        if (playerService != null) {
          Station station = playerService.getStation();
          StationStartContext stationStartContext = playerService.getStationStartContext();
          PlayerManager.ResumeState resumeState = playerService.getResumeState();

          // The station, its start context and its resume state are read before stopping, so the
          // restart resumes the same station from the same point.
          playerService.stopStation();
          playerService.startStation(station, stationStartContext, resumeState);
        }
      }
    });
  }

  /**
   * Playback state is captured and the station stopped before the application is stopped and the
   * device cleared, so isCasting is already false when the station restarts; with no player
   * service those steps are skipped, but the cast is still left.
   */
  private static void stopApplicationAndStartLocalPlayback() {
    Station station = null;
    StationStartContext stationStartContext = null;
    PlayerManager.ResumeState resumeState = null;

    PlayerService playerService =
        MainApplication.getInstance().getPlayerService();

    if (playerService != null) {
      station = playerService.getStation();
      stationStartContext = playerService.getStationStartContext();
      resumeState = playerService.getResumeState();
      playerService.stopStation();
    }

    ChromeCastManager.stopApplication();
    ChromeCastManager.setDefaultRoute();

    if (playerService != null) {
      playerService.startStation(station, stationStartContext, resumeState);
    }

    mediaRouter.getDefaultRoute().select();
  }

  /**
   * Called from the activity's onResume and undone by stopScanning in onPause; both reuse the
   * callback registered in maybeInit, so maybeInit must have run first.
   */
  public static void startScanning() {
    mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback,
        MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
  }

  /**
   * Drops the active-scan flag and keeps the callback with the discovery requested in maybeInit,
   * so route changes still arrive.
   */
  public static void stopScanning() {
    mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback,
        MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
  }

  /**
   * A new application is created and started only when the device differs from the one held; with
   * the same device nothing happens, and the held application and its pending action are reused.
   * The device is stored before start, so isCasting is already true while the application is
   * starting.
   */
  public static void startApplication(CastDevice castDevice) {
    Context context = MainApplication.getInstance();

    if (ChromeCastManager.castDevice == null || !ChromeCastManager.castDevice.equals(castDevice)) {
      ChromeCastManager.castDevice = castDevice;
      application = new ChromeCastApplication(context, ChromeCastManager.castDevice, applicationId);
      // Each callback rebroadcasts its outcome as an app event; onStart also runs the pending
      // started action and then clears it.
      application.setApplicationListener(new ChromeCastApplication.ApplicationListener() {
        @Override
        public void onStart() {
          Event.sendBroadcastSync(Event.newChromeCastStart());
          if (applicationStartedAction != null) {
            applicationStartedAction.performAction();
            applicationStartedAction = null;
          }
        }

        @Override
        public void onStartError(int statusCode) {
          Event.sendBroadcastSync(Event.newChromeCastStartError(statusCode));
        }

        @Override
        public void onStop() {
          Event.sendBroadcastSync(Event.newChromeCastStop());
        }
      });

      application.start();
    }
  }

  public static void stopApplication() {
    if (application != null) {
      application.stop();
    }
  }

  /**
   * Clearing the device lets a later selection of the same device build a fresh application
   * instead of reusing the stopped one.
   */
  public static void setDefaultRoute() {
    if (castDevice != null) {
      castDevice = null;
      mediaRouter.getDefaultRoute().select();
    }
  }

  public static void setApplicationStartedAction(Action action) {
    // Runs the action now when the current application is RUNNING; while it is STARTING, the
    // action instead waits for that application's onStart.
    if (application != null && ChromeCastApplication.State.RUNNING.equals(application.getState())) {
      action.performAction();
    } else {
      applicationStartedAction = action;
    }
  }

  public static boolean isCasting() {
    return castDevice != null;
  }

  public static boolean isEnabled() {
    return MainApplication.getInstance().getResources().getBoolean(R.bool.feature_chrome_cast);
  }

  public static interface Action {
    public void performAction();
  }

  private static class MediaRouterCallback extends MediaRouter.Callback {
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteAdded(router, route);
      Event.sendBroadcastSync(Event.newChromeCastDeviceListChanged());
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteRemoved(router, route);
      Event.sendBroadcastSync(Event.newChromeCastDeviceListChanged());
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteSelected(router, route);

      // The cast device for the selected route is read from the route's extras.
      CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
      startApplicationAndRemotePlayback(castDevice);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteUnselected(router, route);
      stopApplicationAndStartLocalPlayback();
    }
  }
}
