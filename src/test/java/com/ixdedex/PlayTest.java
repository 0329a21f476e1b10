/*
 * Each test plays a station by asking the application to start it and then running the recorded
 * PlayerService start by hand. runStartedService keeps one ServiceController, so later starts
 * reach the service already running. Every shadow media player is collected in players as it is
 * created, and playing() picks out the started one. Tests end songs by advancing the main looper,
 * or act through screen views, notification actions, widget views and media-button broadcasts,
 * then wait for the service to change state. @Before installs the media hooks and signs in; @After
 * tears down the screens and the service.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ad60.ixdedex.widget.IxdedexWidgetProvider;
import com.ixdedex.activity.ArtistActivity;
import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.fragment.PlayerButtonFragment;
import com.ixdedex.model.API;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Collection;
import com.ixdedex.model.Session;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.Station;
import com.ixdedex.model.User;
import com.ixdedex.player.PlayerManager;
import com.ixdedex.player.SleepTimerManager;
import com.ixdedex.player.model.ArtistStationStartContext;
import com.ixdedex.player.model.SimilarStationStartContext;
import com.ixdedex.service.PlayerRemoteControlReceiver;
import com.ixdedex.service.PlayerService;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;
import com.ixdedex.view.SongVoteSimpleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Jobs 15-18 and 20-22: a station played through MainApplication, PlayerService and PlayerManager
 * against the replacement server, with the seeded user signed in and Robolectric's media player
 * standing in for the device's (every listen URL plays for a minute). Screens opened are closed
 * after each test, so their receivers go with them. Tests that skip songs each have their own
 * station, as the server counts skips per user and station.
 */
public class PlayTest extends AppTest {
    /**
     * Advancing the main looper by this many milliseconds plays a song to its end, since every
     * media player reports this duration.
     */
    private static final int SONG_MILLIS = 60000;

    /**
     * Filled in creation order by the create listener, so the last entry is the newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Null until the first start is run; set back to null after a destroy, so the next
     * runStartedService builds a new service.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void signInWithMedia() throws Exception {
        // Every data source reports the same one-minute duration, so songs end at a known time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
        // Registered before signIn and before any play, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        signIn();
    }

    @After
    public void closeScreensAndService() {
        for (ActivityController<?> screen : screens) {
            // Walks each screen through pause, stop and destroy in lifecycle order.
            screen.pause().stop().destroy();
        }
        // Null when the test never ran a start, or after a test destroyed the service and cleared
        // the field.
        if (service != null) {
            service.destroy();
        }
    }

    private <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and menus
        // exist when it is returned.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private PlayerActivity openPlayer(PlayerService player) {
        // Opens the player screen for whatever station the service is playing now.
        return open(PlayerActivity.class, PlayerActivity.newIntent(app(), player.getStation()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list a model call answers. */
    private static <T> List<T> fetch(Consumer<API.ListResponseHandler<T>> call) throws Exception {
        // A list of answers, so that even a null list from onSuccess counts as an answer and ends
        // the wait.
        final List<List<T>> result = new ArrayList<List<T>>();
        call.accept(new API.ListResponseHandler<T>() {
            public void onSuccess(List<T> list) { result.add(list); }
            public void onError(Throwable error) { fail(error.toString()); }
        });
        await(() -> !result.isEmpty());
        return result.get(0);
    }

    private static Station station(int id) throws Exception {
        // Asks for a single id, so the first element of the answer is that station.
        return PlayTest.<Station>fetch(h -> Station.getMulti(app(), Collections.singletonList(id), h)).get(0);
    }

    /** Picks the station as a screen does and waits until its first song plays. */
    private PlayerService play(int stationId) throws Exception {
        Station station = station(stationId);
        // Starts the station with a similar-station context built from the station itself.
        app().startStation(station, new SimilarStationStartContext(station));
        // The application only records a service start; the service runs only when the test does
        // it here.
        final PlayerService player = runStartedService();
        await(player::isPlaying);
        return player;
    }

    /** Runs the start the app asked for, in the running service or in a new one. */
    private PlayerService runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        // The first start creates the service; later starts reuse it, so PlayerService.onCreate
        // runs only once per controller.
        if (service == null) {
            service = Robolectric.buildService(PlayerService.class, intent).create();
        }
        // Delivers each recorded intent as its own start command to the same service.
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Does the action, then waits until another song plays. */
    private static void nextSong(final PlayerService player, Action action) throws Exception {
        // Records the song before the action; the wait compares by equals, so playing the same
        // song again does not count.
        final Song song = player.getSong();
        action.run();
        // Both playing and a different song are needed, so the wait does not end during the gap
        // between songs.
        await(() -> player.isPlaying() && !song.equals(player.getSong()));
    }

    /** The media player of the song playing now (one that was never started may be left over). */
    private ShadowMediaPlayer playing() {
        // Checks players in creation order; a player that is only prepared, such as the queued
        // next song, is skipped, and with none started the result is null.
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return player;
            }
        }
        return null;
    }

    // ---- job 15: play a station ----

    @Test
    public void pickedStationPlaysSongAfterSongAndShows() throws Exception {
        // Station 1 is the one named "Morning Coffee", checked below.
        PlayerService player = play(1);
        Station station = player.getStation();
        Song first = player.getSong();
        String url = player.getStationNextSong().getListenUrl();
        assertEquals("Morning Coffee", station.getName());
        // The listen URL is the station's path followed by the song id; the URL itself is the
        // assertion message if it fails.
        assertTrue(url, url.startsWith("http://localhost:18080/listen/morning-coffee/" + first.getId()));
        // The started media player was given exactly that URL, so the song reached the media
        // layer.
        assertEquals(DataSource.toDataSource(url), playing().getDataSource());
        // A Parcel round trip of the resume state must keep the next-song entry of the song now
        // playing.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(player.getResumeState(), 0);
        // Rewinds the parcel so reading starts at the written state.
        parcel.setDataPosition(0);
        assertEquals(first, ((PlayerManager.ResumeState) parcel.readParcelable(getClass().getClassLoader())).stationNextSong.getSong());

        PlayerActivity screen = openPlayer(player);
        View root = screen.findViewById(android.R.id.content);
        assertEquals(station.getName(), text(root, R.id.playlist_title));
        assertEquals(first.getTitle(), text(root, R.id.text_primary));
        // The similar-stations list is found inside its own container, because the screen holds
        // more than one object list.
        final AdapterView similar = (AdapterView) screen.findViewById(R.id.similar_stations).findViewById(R.id.object_list);
        await(() -> similar.getCount() > 0);
        // The first similar station must differ from the one playing.
        assertNotEquals(station.getId(), ((Station) similar.getItemAtPosition(0)).getId());

        // The song ends: the next one, fetched while the first played, follows.
        nextSong(player, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MILLIS)));
        assertEquals(player.getSong().getTitle(), text(root, R.id.text_primary));
        // The newly started media player plays the new song's URL.
        assertEquals(DataSource.toDataSource(player.getStationNextSong().getListenUrl()), playing().getDataSource());

        // Other screens show the mini player while the service runs.
        UserRecentStationsActivity other = open(UserRecentStationsActivity.class, null);
        // The mini player fragment is attached to other screens while the service is running.
        assertTrue(other.getSupportFragmentManager().findFragmentById(R.id.main_content_player) instanceof PlayerButtonFragment);
    }

    @Test
    public void artistStationAsksForTheArtistOnlyAtTheStart() throws Exception {
        Station station = station(1);
        // Uses the station's second featured artist as the artist to start with.
        Artist artist = station.getFeaturedArtists().get(1);
        app().startStation(station, new ArtistStationStartContext(artist));
        PlayerService player = runStartedService();
        await(player::isPlaying);
        // The first song played is by that artist.
        assertEquals(artist.getId(), player.getSong().getArtist().getId());

        // The artist has one song on this station; the station goes on with others.
        nextSong(player, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MILLIS)));
    }

    // ---- jobs 16-18: player controls, similar stations, votes, favourite ----

    @Test
    public void pausePlayAndSkipWhileTheServerAllows() throws Exception {
        // Station 3 is used only by this test, because the server counts skips per user and
        // station.
        final PlayerService player = play(3);
        PlayerActivity screen = openPlayer(player);
        View pause = screen.findViewById(R.id.pause);
        View resume = screen.findViewById(R.id.play);
        final View skip = screen.findViewById(R.id.skip);

        // checkedPerformClick throws unless the view is shown and enabled, so each click also
        // checks the button's state.
        shadowOf(pause).checkedPerformClick();
        assertFalse(player.isPlaying());
        // Pausing shows the play button in place of pause.
        assertEquals(View.VISIBLE, resume.getVisibility());
        shadowOf(resume).checkedPerformClick();
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());

        // The server allows six skips an hour on a station, then answers skippable false.
        for (int i = 0; i < 6; i++) {
            // Waits for skip to be enabled before each click, since checkedPerformClick would
            // reject a disabled button.
            await(skip::isEnabled);
            nextSong(player, () -> shadowOf(skip).checkedPerformClick());
        }
        // After the sixth skip the button turns off and stays off.
        await(() -> !skip.isEnabled());
        assertFalse(player.canCallNext());
    }

    @Test
    public void aFailedSongIsReleasedAndStopsThePlay() throws Exception {
        PlayerService player = play(7);
        await(() -> players.size() > 1); // the next song is fetched and queued behind it
        // The started player is the current song; the queued one is only prepared.
        ShadowMediaPlayer failed = playing();
        // The count before the error shows that no replacement player is created for the failed
        // song.
        int created = players.size();
        // Reports an unknown media error through the current player's error listener.
        failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        // State END means the failed player was released.
        assertEquals(ShadowMediaPlayer.State.END, failed.getState());
        assertFalse(player.isPlaying());
        assertEquals(created, players.size());

        // Songs whose address cannot be opened are reported the same way, never prepared.
        for (int song : new int[] {103, 107, 108, 109}) {
            // Each of these station 6 sources now throws IOException when set, so none of them can
            // be prepared.
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18080/listen/eighties-synth-night/" + song + ".m4a"), new IOException());
        }
        // Starts station 6 with a null start context.
        app().startStation(station(6), null);
        runStartedService();
        // Waits for the player created for station 6's song before checking how it ended.
        await(() -> players.size() > created);
        idle();
        assertFalse(player.isPlaying());
        // The newest player, whose source threw, was released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    /**
     * Waits until the similar list has loaded at least one row.
     */
    private static AdapterView similar(PlayerActivity screen) throws Exception {
        final AdapterView similar = (AdapterView) screen.findViewById(R.id.similar_stations).findViewById(R.id.object_list);
        await(() -> similar.getCount() > 0);
        return similar;
    }

    @Test
    public void similarStationPickSwitchesUnlessAnotherAppHoldsTheAudio() throws Exception {
        PlayerService player = play(5);
        PlayerActivity screen = openPlayer(player);
        Station other = (Station) similar(screen).getItemAtPosition(0);
        // The click asks the application for a service start, which the next line runs.
        similar(screen).performItemClick(null, 0, 0);
        runStartedService();
        await(player::isPlaying);
        assertEquals(other.getId(), player.getStation().getId());
        assertEquals(other.getName(), text(screen.findViewById(android.R.id.content), R.id.playlist_title));

        final Song song = player.getSong();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The next audio focus request will fail.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        similar(screen).performItemClick(null, 0, 0);
        runStartedService();
        idle();
        // With focus refused the service stops itself, the application drops its reference and the
        // player screen finishes.
        assertTrue(shadowOf(player).isStoppedBySelf());
        assertNull(app().getPlayerService());
        assertTrue(screen.isFinishing());

        // A down vote that arrives with no station under way is passed over.
        SongVote vote = FindListsTest.<SongVote>answer(h -> other.vote(app(), song, SongVote.Vote.DOWN, h));
        // The vote is broadcast synchronously after the service is gone; the test passes if
        // nothing throws.
        Event.sendBroadcastSync(Event.newSongVoteCreate(vote));
    }

    /**
     * Only votes in the fetched answer, asked for with 50, are searched; a match needs the same
     * station id and an equal song.
     */
    private static boolean voted(User user, SongVote.Vote kind, int stationId, Song song) throws Exception {
        for (SongVote vote : PlayTest.<SongVote>fetch(h -> user.getSongVotes(app(), kind, 50, h))) {
            if (vote.getStation().getId() == stationId && vote.getSong().equals(song)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void votesUpUndoAndDownSkips() throws Exception {
        PlayerService player = play(2);
        // The vote buttons are looked up inside the player fragment's view.
        View screen = openPlayer(player).getSupportFragmentManager().findFragmentById(R.id.player).getView();
        View up = screen.findViewById(R.id.song_vote_up);
        Song song = player.getSong();
        User user = app().getSession().getUser();

        shadowOf(up).checkedPerformClick();
        // Waits for the up button to be enabled again before asking the server.
        await(up::isEnabled);
        assertTrue(voted(user, SongVote.Vote.UP, 2, song));
        // A second up click on the same song undoes the vote.
        shadowOf(up).checkedPerformClick();
        await(up::isEnabled);
        assertFalse(voted(user, SongVote.Vote.UP, 2, song));

        View down = screen.findViewById(R.id.song_vote_down);
        // A down vote also moves on to the next song, so it is waited for as a song change.
        nextSong(player, () -> shadowOf(down).checkedPerformClick());
        assertTrue(voted(user, SongVote.Vote.DOWN, 2, song));
    }

    private static boolean favourite(User user, int stationId) throws Exception {
        for (Collection collection : PlayTest.<Collection>fetch(h -> user.getCollections(app(), h))) {
            // Only a collection titled "Favorites" that holds the station counts.
            if (collection.getStationIds().contains(stationId) && "Favorites".equals(collection.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheStation() throws Exception {
        PlayerService player = play(5);
        final User user = app().getSession().getUser();
        // The starting state is read from the server, since the seeded user may already favour
        // station 5.
        final boolean before = favourite(user, 5);
        final ToggleButton toggle = (ToggleButton) openPlayer(player).findViewById(R.id.toggle_favorite_station);
        // Waits until the toggle reflects the server state before clicking.
        await(() -> toggle.isChecked() == before);

        // Flips the state and then flips it back, so the seeded user ends as it began.
        for (final boolean expected : new boolean[] {!before, before}) {
            shadowOf(toggle).checkedPerformClick();
            await(() -> favourite(user, 5) == expected);
            assertEquals(expected, toggle.isChecked());
        }
    }

    // ---- job 20: sleep timer; job 21: menu actions ----

    private static void clickSleepTimer(Menu menu, int button) {
        // True means the menu handled the sleep timer item.
        assertTrue(menu.performIdentifierAction(R.id.action_sleep_timer, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the dialog button's work before the caller checks alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sleepTimerStopsThePlayerAndCancelDisarms() throws Exception {
        Menu menu = openPlayer(play(6)).getToolbar().getMenu();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

        clickSleepTimer(menu, DialogInterface.BUTTON_POSITIVE);
        // The first confirm arms an alarm about 90 minutes ahead, with one second of tolerance.
        assertEquals(System.currentTimeMillis() + 90 * 60 * 1000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        clickSleepTimer(menu, DialogInterface.BUTTON_NEGATIVE);
        // The negative button on the second dialog disarms the timer and removes the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(app().getSleepTimer().isActive());

        // Armed before the process restarts, the timer is found again and can be disarmed.
        clickSleepTimer(menu, DialogInterface.BUTTON_POSITIVE);
        // A new manager finds the armed timer again, so the armed state outlives the manager that
        // set it.
        SleepTimerManager restarted = new SleepTimerManager(app());
        assertTrue(restarted.isActive());
        restarted.disarmTimer();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Disarmed while the cancel dialog shows, the turned screen drops the dialog.
        clickSleepTimer(menu, DialogInterface.BUTTON_POSITIVE);
        // With the timer armed, the menu item shows the cancel dialog.
        assertTrue(menu.performIdentifierAction(R.id.action_sleep_timer, 0));
        idle();
        app().getSleepTimer().disarmTimer();
        // screens.get(0) is the only screen this test opened; recreate rebuilds it as a
        // configuration change would.
        PlayerActivity turned = (PlayerActivity) screens.get(0).recreate().get();
        idle();
        // The dialog is gone after the rebuild because the timer was disarmed while it showed.
        assertTrue(turned.getSupportFragmentManager().findFragmentByTag("cancel_timer_dialog") == null);

        menu = turned.getToolbar().getMenu();
        clickSleepTimer(menu, DialogInterface.BUTTON_POSITIVE);
        // Firing the alarm delivers what the timer scheduled.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        // The fired timer stops PlayerService and is no longer active.
        assertEquals(PlayerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(app().getSleepTimer().isActive());
    }

    private static Intent click(PlayerActivity screen, int item) {
        assertTrue(screen.getToolbar().getMenu().performIdentifierAction(item, 0));
        // Removes the activity start the menu item made, so each click is checked against its own
        // intent.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void menusHideWhatTheSongCannotDoAndOpenTheRest() throws Exception {
        PlayerService player = play(7);
        Station station = player.getStation();
        PlayerActivity screen = openPlayer(player);
        Menu menu = screen.getToolbar().getMenu();
        // Skips until the song has no video id; this relies on station 7 having songs of both
        // kinds.
        while (player.getSong().getYouTubeId() != null) {
            nextSong(player, player::next);
        }
        assertFalse(menu.findItem(R.id.action_watch_on_youtube).isVisible());
        Song plain = player.getSong();
        while (player.getSong().getYouTubeId() == null) {
            nextSong(player, player::next);
        }
        Song song = player.getSong();
        assertTrue(menu.findItem(R.id.action_watch_on_youtube).isVisible());

        // The share item starts a chooser, and the actual share intent travels in EXTRA_INTENT.
        Intent share = click(screen, R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(song.getTitle() + " by " + song.getArtist().getName() + " on " + station.getName()));
        // The feedback item's data is a mail address, held in the scheme-specific part.
        assertEquals("feedback@example.com", click(screen, R.id.action_feedback).getData().getSchemeSpecificPart());
        assertEquals("http://www.youtube.com/watch?v=" + song.getYouTubeId(), click(screen, R.id.action_watch_on_youtube).getDataString());
        assertTrue(click(screen, R.id.action_purchase_from_amazon).getDataString().contains(Uri.encode(song.getTitle())));
        // The overflow purchase item opens a market search.
        assertTrue(click(screen, R.id.action_purchase_from_google_overflow).getDataString().startsWith("market://search?q="));
        assertEquals(ArtistActivity.class.getName(), click(screen, R.id.action_go_to_artist).getComponent().getClassName());

        // A favourite song's row menu: the song without a video has no YouTube item.
        final SongVote[] vote = new SongVote[1];
        // The plain song is voted up so a favourite-song row exists for it.
        station.vote(app(), plain, SongVote.Vote.UP, new API.ObjectResponseHandler<SongVote>() {
            public void onSuccess(SongVote result) { vote[0] = result; }
            public void onError(Throwable error) { fail(error.toString()); }
        });
        await(() -> vote[0] != null);
        // The row is built directly with the player screen as context, so the screen records its
        // starts.
        SongVoteSimpleView row = new SongVoteSimpleView(screen);
        row.setSongVote(vote[0]);
        row.findViewById(R.id.menu).performClick();
        // The row's menu shows as a popup whose content is a list of menu items.
        ListView items = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Three items, with no video item for this song.
        assertEquals(3, items.getCount());
        assertEquals(R.id.action_purchase_from_amazon, ((MenuItem) items.getItemAtPosition(0)).getItemId());
        items.performItemClick(null, 0, 0);
        // The first item searches the store for the plain song's title.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().contains(Uri.encode(plain.getTitle())));
    }

    // ---- job 22: controls outside the app ----

    private static void mediaButton(int key) {
        // The explicit component means only the remote control receiver gets the button press.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app(), PlayerRemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        // Runs the receiver's work before the caller checks the player.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationWidgetMediaButtonsAndFocusReachThePlayer() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // Adds a widget of the app's provider, so a player update can reach its views.
        int widget = shadowOf(widgets).createWidget(IxdedexWidgetProvider.class, R.layout.widget_ixdedex);
        PlayerService player = play(4);
        assertEquals(player.getSong().getTitle(), text(shadowOf(widgets).getViewFor(widget), R.id.widget_title));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is the first one shown.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(player.getStation().getName(), shadowOf(shown).getContentTitle().toString());
        assertTrue(shadowOf(shown).getContentText().toString().contains(player.getSong().getTitle()));

        // The notification's pause and next, the widget's pause and play.
        shown.actions[0].actionIntent.send();
        idle();
        assertFalse(player.isPlaying());
        // PendingIntent.send fits Action because its exception is a checked Exception.
        nextSong(player, shown.actions[1].actionIntent::send);
        assertEquals(player.getSong().getTitle(), text(shadowOf(widgets).getViewFor(widget), R.id.widget_title));
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_pause).performClick();
        idle();
        assertFalse(player.isPlaying());
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_play).performClick();
        idle();
        assertTrue(player.isPlaying());

        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        nextSong(player, () -> mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT));

        // Another app takes the audio focus.
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Sends a focus loss to the listener the service registered with its last request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
    }

    @Test
    public void notificationLeftByTheStoppedPlayerGoesAwayOrStartsTheStationAgain() throws Exception {
        // Remembers the station before destroying the service.
        int station = play(5).getStation().getId();
        service.destroy();
        // Clearing the field makes the next runStartedService build a new service.
        service = null;
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification stays after its service is destroyed.
        Notification left = shadowOf(notifications).getAllNotifications().get(0);

        // Action 1 asks for the station to start again, which the next start runs.
        left.actions[1].actionIntent.send();
        idle();
        assertEquals(station, runStartedService().getStation().getId());
        service.destroy();
        service = null;
        // Action 0 removes the notification instead of starting anything.
        left.actions[0].actionIntent.send();
        idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
