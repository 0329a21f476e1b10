/*
 * Runs one cast receiver application session on a single device through a Google API client,
 * moving through NOT_STARTED, STARTING, RUNNING and STOPPED. start connects the client; once it is
 * connected the application is launched, then a custom channel and the remote media player channel
 * are registered. Only after a media status request succeeds does the state become RUNNING and the
 * listener hear onStart. Each failure on that path reports onStartError and calls stop, which
 * tears the session down and leaves STOPPED. An instance can be started only once, because start
 * requires NOT_STARTED; startStation and setVolume require RUNNING.
 */
package com.ixdedex.player;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.ixdedex.model.Station;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeCastApplication {
  private static final String LOG_TAG = ChromeCastApplication.class.getSimpleName();

  private String applicationId;
  private Context context;
  private CastDevice castDevice;
  private GoogleApiClient apiClient;
  /**
   * Guards the async start callbacks: results that arrive after the state has left STARTING are
   * dropped.
   */
  private State state;
  private String sessionId;
  private IxdedexChannel ixdedexChannel;
  private RemoteMediaPlayer remoteMediaPlayer;
  /**
   * Starts as a no-op listener, so callbacks can be made before any listener is set.
   */
  private ApplicationListener applicationListener;

  public ChromeCastApplication(
      Context context, CastDevice castDevice, String applicationId) {
    this.context = context;
    this.castDevice = castDevice;
    this.applicationId = applicationId;
    this.state = State.NOT_STARTED;
    this.applicationListener = new NullApplicationListener();
  }

  public RemoteMediaPlayer getRemoteMediaPlayer() {
    return remoteMediaPlayer;
  }

  public GoogleApiClient getApiClient() {
    return apiClient;
  }

  public State getState() {
    return state;
  }

  /**
   * Throws unless the current state equals the required one; for example, calling setVolume while
   * STARTING throws with a message naming this object, STARTING and RUNNING.
   */
  private void assertStateIs(State state) {
    if (state.equals(this.state)) {
      return;
    }

    String template = "Unable to start %s. Application is currently in state: %s, not %s";
    String errorMessage = String.format(
        template, this, this.state, state);
    throw new IllegalStateException(errorMessage);
  }

  public void setApplicationListener(ApplicationListener applicationListener) {
    this.applicationListener = applicationListener;
  }

  public void start() {
    assertStateIs(State.NOT_STARTED);

    GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
      // Set once the connection is suspended and never cleared, so a later onConnected on the same
      // client does not launch the application a second time.
      private boolean suspended = false;

      @Override
      public void onConnected(Bundle connectionHint) {
        if (!suspended) {
          try {
            ResultCallback<Cast.ApplicationConnectionResult> resultCallback =
                new ResultCallback<Cast.ApplicationConnectionResult>() {
                  @Override
                  public void onResult(Cast.ApplicationConnectionResult result) {
                    // A launch that answers after stop() has nothing left to start.
                    if (!State.STARTING.equals(state)) {
                      return;
                    }
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                      initializeApplication(result);
                    } else {
                      onStartError(13);
                    }
                  }
                };

            // The false argument asks the cast API not to relaunch the receiver application if it
            // is already running on the device.
            Cast.CastApi
                .launchApplication(apiClient, applicationId, false)
                .setResultCallback(resultCallback);
          } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to launch application", e);
            onStartError(13);
          }
        }
      }

      @Override
      public void onConnectionSuspended(int cause) {
        suspended = true;
      }
    };

    GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
      @Override
      public void onConnectionFailed(ConnectionResult result) {
        // A failed connection ends the start attempt through the shared error path.
        onStartError(13);
      }
    };

    Cast.Listener castClientListener = new Cast.Listener() {
      @Override
      public void onApplicationDisconnected(int statusCode) {
        super.onApplicationDisconnected(statusCode);
        // The receiver application going away ends the session; from RUNNING this also reports
        // onStop to the listener.
        stop();
      }
    };

    Cast.CastOptions.Builder apiOptionsBuilder =
        Cast.CastOptions.builder(castDevice, castClientListener);

    apiClient = new GoogleApiClient.Builder(context)
        .addApi(Cast.API, apiOptionsBuilder.build())
        .addConnectionCallbacks(connectionCallbacks)
        .addOnConnectionFailedListener(connectionFailedListener)
        .build();

    apiClient.connect();
    state = State.STARTING;
  }

  /**
   * Shared start-failure path: the listener hears the status code before stop tears down whatever
   * the start had set up.
   */
  private void onStartError(int statusCode) {
    applicationListener.onStartError(statusCode);
    stop();
  }

  /**
   * Safe to call repeatedly. The application is stopped and onStop is reported only from RUNNING,
   * so a failed start never produces onStop; channels a start registered are removed either way.
   * The state always ends as STOPPED and the client is disconnected and dropped.
   */
  public void stop() {
    if (apiClient != null) {
      if (State.RUNNING.equals(state) || State.STARTING.equals(state)) {
        if (apiClient.isConnected()) {
          try {
            // The application is stopped only once RUNNING; while STARTING, the launch may not
            // have produced a session yet.
            if (State.RUNNING.equals(state)) {
              Cast.CastApi.stopApplication(apiClient, sessionId);
            }
            if (ixdedexChannel != null) {
              Cast.CastApi.removeMessageReceivedCallbacks(
                  apiClient, ixdedexChannel.getNamespace());
              ixdedexChannel = null;
            }

            if (remoteMediaPlayer != null) {
              Cast.CastApi.removeMessageReceivedCallbacks(
                  apiClient, remoteMediaPlayer.getNamespace());
              remoteMediaPlayer = null;
            }
          } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while removing channel", e);
          }
        }

        // A client still connecting is disconnected too, so no late callback revives it.
        apiClient.disconnect();
        if (State.RUNNING.equals(state)) {
          applicationListener.onStop();
        }
      }

      // With the client dropped, a repeated stop skips all teardown and only sets STOPPED.
      apiClient = null;
    }

    state = State.STOPPED;
  }

  private void initializeApplication(Cast.ApplicationConnectionResult result) {
    // The session id kept here is the one stop later passes to stopApplication.
    sessionId = result.getSessionId();
    // The field is set before registration so that, if registration throws, stop still tries to
    // remove this channel's callbacks.
    ixdedexChannel = new IxdedexChannel();
    try {
      Cast.CastApi.setMessageReceivedCallbacks(
          apiClient, ixdedexChannel.getNamespace(), ixdedexChannel);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Exception while creating ixdedex channel", e);
      onStartError(13);
      return;
    }

    remoteMediaPlayer = new RemoteMediaPlayer();
    try {
      Cast.CastApi.setMessageReceivedCallbacks(
          apiClient, remoteMediaPlayer.getNamespace(), remoteMediaPlayer);
    } catch (IOException e) {
      Log.e(LOG_TAG, "Exception while creating remote media player channel", e);
      onStartError(13);
      return;
    }

    // Ensure we have a functioning media controller channel before we declare victory
    ResultCallback<RemoteMediaPlayer.MediaChannelResult> resultCallback =
        new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
      @Override
      public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
        if (!State.STARTING.equals(state)) {
          return;
        }
        // Success is the only path to RUNNING, and the state changes before onStart, so a listener
        // that calls startStation from onStart passes the RUNNING check.
        if (result.getStatus().isSuccess()) {
          state = State.RUNNING;
          applicationListener.onStart();
        } else {
          Log.e(LOG_TAG, "Failed to request status.");
          onStartError(13);
        }
      }
    };

    remoteMediaPlayer.requestStatus(apiClient).setResultCallback(resultCallback);
  }

  /**
   * Requires RUNNING. A send that fails, or a station that cannot be written as JSON, is reported
   * to the listener's onStartError.
   */
  public void startStation(Station station, final StartStationListener listener) {
    assertStateIs(State.RUNNING);

    try {
      // The message is built before anything is sent, so a JSON failure is caught below and
      // reported without a send.
      String message = ixdedexChannel.newStartStationMessage(station);
      Cast.CastApi.sendMessage(apiClient, ixdedexChannel.getNamespace(), message)
        .setResultCallback(new ResultCallback<Status>() {
          @Override
          public void onResult(Status result) {
            // The send result goes only to the caller's listener; the application listener and the
            // state are not touched either way.
            if (result.isSuccess()) {
              listener.onStart();
            } else {
              listener.onStartError();
            }
          }
        });
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Unable to start station " + station, e);
      listener.onStartError();
    }
  }

  public void setVolume(float volume) {
    assertStateIs(State.RUNNING);
    try {
      Cast.CastApi.setVolume(apiClient, volume);
    } catch (IOException ignored) {}
  }

  @Override
  public String toString() {
    // For example ChromeCastApplication<appId, RUNNING>; this is the text assertStateIs puts into
    // its error message.
    return String.format("%s<%s, %s>", getClass().getSimpleName(), applicationId, state);
  }

  /**
   * Custom message channel: supplies the namespace used both for registering callbacks and for
   * sending, and builds the start-station message.
   */
  private static class IxdedexChannel implements Cast.MessageReceivedCallback {
    public String getNamespace() {
      return "urn:x-cast:com.ixdedex.cast";
    }

    @Override
    public void onMessageReceived(
        CastDevice castDevice, String namespace, String message) {
    }

    /**
     * Produces an object with type station-start, the station's own JSON under station, and
     * controlled set to true; a JSONException from the station's conversion propagates to
     * startStation.
     */
    public String newStartStationMessage(Station station) throws JSONException {
      JSONObject message = new JSONObject();
      message.put("type", "station-start");
      message.put("station", station.toJSON());
      message.put("controlled", true);
      return message.toString();
    }
  }

  /**
   * The state only moves forward: NOT_STARTED to STARTING in start, STARTING to RUNNING on a
   * successful status request, and any state to STOPPED in stop.
   */
  public static enum State {
    NOT_STARTED,
    STARTING,
    RUNNING,
    STOPPED
  }

  /**
   * Outcome of a single startStation call, delivered from the send result, or at once when the
   * message cannot be built.
   */
  public static interface StartStationListener {
    public void onStart();
    public void onStartError();
  }

  public static interface ApplicationListener {
    public void onStart();
    public void onStartError(int statusCode);
    public void onStop();
  }

  /**
   * Installed by the constructor as the default listener.
   */
  public static class NullApplicationListener implements ApplicationListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onStartError(int statusCode) {
    }

    @Override
    public void onStop() {
    }
  }
}
