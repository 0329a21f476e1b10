/*
 * Runs station playback as an Android started service and republishes player activity as app
 * events. A start intent carries the station, its start context and an optional resume state.
 * onStartCommand hands these to startStation, which builds a local or cast player manager, starts
 * the notification and audio-focus helpers, and forwards the manager's callbacks as synchronous
 * broadcasts. Playback controls and state queries delegate to the current manager, so they need a
 * started station. The service holds wake and Wi-Fi locks only while in the foreground, and it
 * skips to the next song when the playing song gets a down vote.
 */
package com.ixdedex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.ixdedex.Event;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;
import com.ixdedex.player.ChromeCastManager;
import com.ixdedex.player.ChromeCastPlayerManager;
import com.ixdedex.player.PlayerManager;
import com.ixdedex.player.model.ArtistStationStartContext;
import com.ixdedex.player.model.StationStartContext;

public class PlayerService extends Service {

    private static String LOG_TAG = "PlayerService";
    /**
     * Set in onCreate and cleared in onDestroy or when audio focus is refused, so getInstance
     * returns null whenever there is no usable service.
     */
    private static PlayerService sPlayerService;

    public static final String STATION = "com.ixdedex.station";
    public static final String STATION_START_CONTEXT = "com.ixdedex.station-start-context";
    public static final String RESUME_STATE = "com.ixdedex.resume-state";

    // service state
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Guards the lock pair: the wake and Wi-Fi locks are taken together on entering the foreground
     * and released together on leaving it, so repeated play and pause calls keep them balanced.
     */
    private boolean inForeground = false;
    /**
     * Makes stopStation run once per started station; it is set by a stop and cleared only when a
     * station starts with audio focus.
     */
    private boolean stopped = false;

    // working state
    private PlayerManager manager;
    private StationStartContext stationStartContext;
    private PlayerNotificationManager playerNotificationManager;
    private PlayerAudioManager playerAudioManager;
    /**
     * Passed to each new player manager; nothing in this class changes it.
     */
    private float volume = 1.0f;

    @Override
    public void onCreate() {
        super.onCreate();

        // The partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock
        // keeps Wi-Fi up for streaming. Both are only created here; maybeTransitionToForeground
        // acquires them.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerService.class.getSimpleName());

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "player-lock");

        // Paired with the unregister in onDestroy. A vote can arrive before any station starts, so
        // the receiver checks manager for null.
        Event.registerReceiver(voteReceiver, Event.SONG_VOTE_CREATE);
        PlayerService.sPlayerService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // resumeState is null when the start intent was built without one.
        Station station = intent.getParcelableExtra(STATION);
        StationStartContext context = intent.getParcelableExtra(STATION_START_CONTEXT);
        PlayerManager.ResumeState resumeState = intent.getParcelableExtra(RESUME_STATE);

        startStation(station, context, resumeState);

        // Not sticky: after killing the process, the system does not recreate the service unless
        // new start intents are pending, so playback does not come back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away stops the service, which leads to onDestroy and its cleanup of the
        // station and the cast session.
        stopSelf();
    }

    public static Intent newStartIntent(Context context, Station station, StationStartContext stationStartContext, PlayerManager.ResumeState state) {
        // Both must be non-null, because startStation reads the station id and keeps the context.
        assert station != null;
        assert stationStartContext != null;

        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(STATION, station);
        intent.putExtra(STATION_START_CONTEXT, stationStartContext);
        // Leaving the extra out makes onStartCommand read a null resume state, which is passed
        // straight to manager.start.
        if (state != null) {
            intent.putExtra(RESUME_STATE, state);
        }
        return intent;
    }

    public static PlayerService getInstance() {
        return sPlayerService;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so that callers going through getInstance stop using the service while it
        // tears down.
        PlayerService.sPlayerService = null;

        // A null manager means no station is under way (never started, already stopped, or refused
        // audio focus), so stopStation, which dereferences it, is skipped.
        if (manager != null) {
            stopStation();
        }
        // Ends the cast application and switches back to the default route when the service goes
        // away while casting.
        if (ChromeCastManager.isCasting()) {
            ChromeCastManager.stopApplication();
            ChromeCastManager.setDefaultRoute();
        }

        Event.unregisterReceiver(voteReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; clients reach it through getInstance rather than binding.
        return null;
    }

    /**
     * Delegates to the current manager, so callers need a started station: manager is null before
     * startStation and after stopStation.
     */
    public Station getStation() {
        return manager.getStation();
    }

    public StationStartContext getStationStartContext() {
        return stationStartContext;
    }

    public StationNextSong getStationNextSong() {
        return manager.getStationNextSong();
    }

    public Song getSong() {
        StationNextSong stationNextSong = getStationNextSong();
        // Null while the manager has no next-song entry.
        return stationNextSong == null ? null : stationNextSong.getSong();
    }

    public int getDuration() {
        return manager.getDuration();
    }

    public int getCurrentPosition() {
        return manager.getCurrentPosition();
    }

    public void startStation(Station station, StationStartContext stationStartContext, PlayerManager.ResumeState resumeState) {
        // Only one station plays at a time. A start with the same id just resumes through play and
        // ignores the new context and resume state; a different id stops the old station first.
        if (manager != null) {
            if (manager.getStation().getId() == station.getId()) {
                // keep playing the station if it's the same
                play();
                return;
            } else {
                // otherwise replace the station
                stopStation();
            }
        }

        Artist artist = null;
        // Only artist start contexts carry an artist; any other context gives the manager a null
        // artist.
        if (stationStartContext instanceof ArtistStationStartContext) {
            artist = ((ArtistStationStartContext) stationStartContext).getArtist();
        }

        // The manager type is fixed at start: while a cast session is active, playback goes to the
        // cast device, otherwise to the local player.
        if (ChromeCastManager.isCasting()) {
            manager = new ChromeCastPlayerManager(this, station, artist, volume);
        } else {
            manager = new PlayerManager(this, station, artist, volume);
        }
        this.stationStartContext = stationStartContext;

        // setup player notification and work with it
        playerNotificationManager = new PlayerNotificationManager(this);
        playerNotificationManager.start();

        // setup audio manager and work with it
        playerAudioManager = new PlayerAudioManager(this, manager);
        playerAudioManager.start();

        // try to take audio focus
        boolean granted = playerAudioManager.acquireAudioFocus();
        // The listener, the start broadcast and the foreground transition happen only when focus
        // is granted; otherwise everything just created is torn down.
        if (granted) {
            // start regular playback
            manager.start(resumeState);

            // Each callback becomes one synchronous broadcast tagged with the manager's station.
            manager.setListener(new PlayerManager.Listener() {
                @Override
                public void onFetchNextStart(PlayerManager manager) {
                    Event.sendBroadcastSync(Event.newPlayerStationFetchNextStart(manager.getStation()));
                }

                @Override
                public void onFetchNextSuccess(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerStationFetchNextSuccess(manager.getStation()));
                }

                @Override
                public void onFetchNextError(PlayerManager manager, Throwable error) {
                    Event.sendBroadcastSync(Event.newPlayerStationFetchNextError(manager.getStation()));
                }

                @Override
                public void onSongPrepare(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerSongPrepare(manager.getStation(), song.getSong()));
                }

                @Override
                public void onSongStart(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerSongStart(manager.getStation(), song.getSong()));
                }

                @Override
                public void onSongComplete(PlayerManager manager, StationNextSong song, boolean skipped) {
                    // A skipped song sends the same song-stop event that stopStation sends; a song
                    // that plays to its end sends song-complete instead.
                    if (skipped) {
                        Event.sendBroadcastSync(Event.newPlayerSongStop(manager.getStation(), song.getSong()));
                    } else {
                        Event.sendBroadcastSync(Event.newPlayerSongComplete(manager.getStation(), song.getSong()));
                    }
                }

                @Override
                public void onSongProgress(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerSongProgress(manager.getStation(), song.getSong()));
                }

                @Override
                public void onSongError(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerSongError(manager.getStation(), song.getSong()));
                }

                @Override
                public void onSongPlay(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerSongPlay(manager.getStation(), song.getSong()));
                }

                @Override
                public void onSongPause(PlayerManager manager, StationNextSong song) {
                    Event.sendBroadcastSync(Event.newPlayerSongPause(manager.getStation(), song.getSong()));
                }

                @Override
                public void onNextStateChange(PlayerManager manager, boolean canCallNext) {
                    Event.sendBroadcastSync(Event.newPlayerStationCanCallNextChange(manager.getStation()));
                }
            });

            Event.sendBroadcastSync(Event.newPlayerStationStart(station));
            // Entering the foreground takes both locks. Clearing stopped lets a later stopStation
            // run again.
            maybeTransitionToForeground();
            stopped = false;
        } else {
            // clean up and stop
            playerNotificationManager.stop();
            playerAudioManager.stop();
            manager.stop();

            playerNotificationManager = null;
            playerAudioManager = null;
            manager = null;

            this.stationStartContext = null;
            // Without a station the service no longer counts as the player while it stops.
            PlayerService.sPlayerService = null;
            stopSelf();

            // Sent last, after the fields and the instance are cleared, so any listener that looks
            // for the service finds no station.
            Event.sendBroadcastSync(Event.newPlayerStationStartError(station));
        }
    }

    public void play() {
        // Plays only if audio focus is granted again; on refusal nothing changes. The foreground
        // and its locks come before playback resumes.
        boolean granted = playerAudioManager.acquireAudioFocus();
        if (granted) {
            maybeTransitionToForeground();
            manager.play(true);
        }
    }

    public void pause() {
        // Leaving the foreground releases both locks but keeps the notification, because
        // stopForeground gets false.
        transitionToBackground();
        manager.pause();
    }

    public void next() {
        // Skipping also needs focus, but unlike play it does not enter the foreground.
        boolean granted = playerAudioManager.acquireAudioFocus();
        if (granted) {
            manager.next(true);
        }
    }

    public void stopStation() {
        // Needs a non-null manager whenever stopped is false. Song-stop goes out before
        // station-stop, and both go out before manager.stop, while the manager can still report
        // its station and song.
        if (!stopped) {
            // make sure notification about stopped song
            if (manager.getStationNextSong() != null) {
                Event.sendBroadcastSync(Event.newPlayerSongStop(manager.getStation(), manager.getStationNextSong().getSong()));
            }

            // make sure station is stopped
            Event.sendBroadcastSync(Event.newPlayerStationStop(manager.getStation()));

            // stop service related managers
            playerNotificationManager.stop();
            playerAudioManager.stop();

            // stop station manager
            manager.stop();
            // Cleared so that onDestroy and the vote receiver treat the service as idle.
            manager = null;

            // leave the foreground
            transitionToBackground();
            stopped = true;
        }
    }

    private void maybeTransitionToForeground() {
        if (!inForeground) {
            // Runs once per foreground period: the notification helper puts the service in the
            // foreground, then both locks are taken.
            playerNotificationManager.startForeground(this);
            wakeLock.acquire();
            wifiLock.acquire();
            inForeground = true;
        }
    }

    private void transitionToBackground() {
        if (inForeground) {
            inForeground = false;
            stopForeground(false);
            wakeLock.release();
            wifiLock.release();
        }
    }

    /**
     * Like the getters above, these state queries need a started station.
     */
    public boolean isPlaying() {
        return manager.isPlaying();
    }

    public boolean isFetchingNextSong() {
        return manager.isFetchingNextSong();
    }

    public boolean hasFetchNextError() {
        return manager.hasFetchNextError();
    }

    public Throwable getFetchNextError() {
        return manager.getFetchNextError();
    }

    public boolean isBuffering() {
        return manager.isBuffering();
    }

    public boolean canCallNext() {
        return manager.canCallNext();
    }

    public PlayerManager.ResumeState getResumeState() {
        return manager.getResumeState();
    }

    // components

    private BroadcastReceiver voteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final PlayerService service = PlayerService.this;
            final SongVote vote = intent.getParcelableExtra(Event.ARG_SONG_VOTE);
            // With no station under way there is neither station nor song to vote on.
            final Station station = service.manager == null ? null : service.getStation();
            final Song song = service.manager == null ? null : service.getSong();

            if (Event.SONG_VOTE_CREATE.equals(intent.getAction())) {
                // Only a down vote that matches both the playing station and the current song
                // skips. A non-null song implies a manager, so station is non-null here as well.
                // The skip still needs the manager to allow next and audio focus to be granted.
                if (vote.getVote().equals(SongVote.Vote.DOWN) && song != null && station.equals(vote.getStation()) && song.equals(vote.getSong())) {
                    if (service.canCallNext()) {
                        service.next();
                    }
                }
            }
        }
    };

}
