/*
 * Defines the app's in-process event bus. Each action string names one event, each ARG_ string
 * names an extra, and each newX factory builds an Intent with that action and its extras. Senders
 * pass those Intents to sendBroadcastSync. Listeners subscribe with registerReceiver and read the
 * extras back under the same ARG_ keys, so a renamed key or action must match on both sides. All
 * three bus methods go through the LocalBroadcastManager tied to the application instance, so
 * broadcasts stay inside the process. A receiver is removed from every action it joined by one
 * unregisterReceiver call.
 */
package com.ixdedex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdedex.model.SituationContext;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.Station;
import com.ixdedex.model.TargetedSituation;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so callers use the class itself as the bus and factory.
 */
public class Event {
    /**
     * Action strings are matched exactly by IntentFilter, so each must stay distinct from every
     * other. They are grouped by feature: targeted situations, session, favorites, player station,
     * player song, casting, song votes, linking and sleep timer.
     */
    public static final String TARGETED_SITUATION_LIST_IMPRESSION = "com.ixdedex.event.targeted-situation-list-impression";
    public static final String TARGETED_SITUATION_CLICK = "com.ixdedex.event.targeted-situation-click";
    public static final String TARGETED_SITUATION_STATION_LIST_IMPRESSION = "com.ixdedex.event.targeted-situation-station-list-impression";
    public static final String TARGETED_SITUATION_STATION_CLICK = "com.ixdedex.event.targeted-situation-station-click";
    public static final String SESSION_SIGN_IN = "com.ixdedex.event.session.sign_in";
    public static final String SESSION_SIGN_OUT = "com.ixdedex.event.session.sign_out";
    public static final String FAVORITE_STATION_LIST_CHANGED = "com.ixdedex.event.favorite-station-list-changed";
    /**
     * Player station events carry only the Station under ARG_STATION, while the player song events
     * below carry both ARG_STATION and ARG_SONG.
     */
    public static final String PLAYER_STATION_START = "com.ixdedex.event.player.station.start";
    public static final String PLAYER_STATION_START_ERROR = "com.ixdedex.event.player.station.start-error";
    public static final String PLAYER_STATION_STOP = "com.ixdedex.event.player.station.stop";
    public static final String PLAYER_STATION_FETCH_NEXT_START = "com.ixdedex.event.player.station.fetch-next-start";
    public static final String PLAYER_STATION_FETCH_NEXT_SUCCESS = "com.ixdedex.event.player.station.fetch-next-success";
    public static final String PLAYER_STATION_FETCH_NEXT_ERROR = "com.ixdedex.event.player.station.fetch-next-error";
    public static final String PLAYER_STATION_CAN_CALL_NEXT_CHANGE = "com.ixdedex.event.player.station.can-call-next-change";
    public static final String PLAYER_SONG_PREPARE = "com.ixdedex.event.player.song.prepare";
    public static final String PLAYER_SONG_START = "com.ixdedex.event.player.song.start";
    public static final String PLAYER_SONG_COMPLETE = "com.ixdedex.event.player.song.complete";
    public static final String PLAYER_SONG_PROGRESS = "com.ixdedex.event.player.song.progress";
    public static final String PLAYER_SONG_ERROR = "com.ixdedex.event.player.song.error";
    public static final String PLAYER_SONG_PAUSE = "com.ixdedex.event.player.song.pause";
    public static final String PLAYER_SONG_PLAY = "com.ixdedex.event.player.song.play";
    public static final String PLAYER_SONG_STOP = "com.ixdedex.event.player.song.stop";
    /**
     * Cast start, device-list change and stop carry no extras; only the start error adds a status
     * code.
     */
    public static final String CHROME_CAST_START = "com.ixdedex.event.chrome-cast.start";
    public static final String CHROME_CAST_START_ERROR = "com.ixdedex.event.chrome-cast.start-error";
    public static final String CHROME_CAST_DEVICE_LIST_CHANGED = "com.ixdedex.event.chrome-cast.device-list-changed";
    public static final String CHROME_CAST_STOP = "com.ixdedex.event.chrome-cast.stop";
    public static final String SONG_VOTE_CREATE = "com.ixdedex.event.song-vote.create";
    public static final String SONG_VOTE_DELETE = "com.ixdedex.event.song-vote.delete";
    public static final String GOOGLE_LINKING_IMPRESSION = "com.ixdedex.event.google-linking.impression";
    public static final String GOOGLE_LINKING_CLICK_AFFIRMATIVE = "com.ixdedex.event.google-linking.click.affirmative";
    public static final String GOOGLE_LINKING_CLICK_DISMISSIVE = "com.ixdedex.event.google-linking.click.dismissive";
    public static final String GOOGLE_LINKING_LINK_SUCCESS = "com.ixdedex.event.google-linking.link.success";
    public static final String GOOGLE_LINKING_LINK_FAILURE = "com.ixdedex.event.google-linking.link.failure";
    public static final String SLEEP_TIMER_ARM = "com.ixdedex.event.sleep-timer.arm";
    public static final String SLEEP_TIMER_DISARM = "com.ixdedex.event.sleep-timer.disarm";
    public static final String SLEEP_TIMER_FIRE = "com.ixdedex.event.sleep-timer.fire";
    /**
     * Extra keys are shared across events. For example, ARG_STATION appears in the station-click
     * event and in every player event, so a receiver that handles several actions can read the
     * station the same way for each.
     */
    public static final String ARG_GOOGLE_LINKING_MODE = "com.ixdedex.arg.google-linking.mode";
    public static final String ARG_GOOGLE_LINKING_PCAMPAIGN_ID = "com.ixdedex.arg.google-linking.pcampaign-id";
    public static final String ARG_GOOGLE_LINKING_IS_LINKED = "com.ixdedex.arg.google-linking.is-linked";
    public static final String ARG_CHROME_CAST_STATUS_CODE = "com.ixdedex.arg.chrome-cast.status-code";
    public static final String ARG_SITUATION_CONTEXT = "com.ixdedex.arg.situation-context";
    public static final String ARG_PARENT_SITUATION_LIST = "com.ixdedex.arg.parent-situation-list";
    public static final String ARG_SITUATION_LIST = "com.ixdedex.arg.situation-list";
    public static final String ARG_SITUATION = "com.ixdedex.arg.situation";
    public static final String ARG_STATION_LIST = "com.ixdedex.arg.station-list";
    public static final String ARG_STATION = "com.ixdedex.arg.station";
    public static final String ARG_SONG = "com.ixdedex.arg.song";
    public static final String ARG_SONG_VOTE = "com.ixdedex.arg.song-vote";
    /**
     * The value is stored with putExtra(String, long), so a receiver must read it with
     * getLongExtra; reading it as an int returns the default instead.
     */
    public static final String ARG_FIRE_TIMESTAMP = "com.ixdedex.arg.sleep-timer.fire-timestamp";
    private static final String LOG_TAG = Event.class.getSimpleName();

    /**
     * Copies any List into a new ArrayList because putParcelableArrayListExtra accepts only an
     * ArrayList. A null list makes the ArrayList constructor throw NullPointerException, so every
     * list-taking factory fails on null lists. An empty list gives an empty extra. Only the list
     * is copied, not its elements, so later adds or removes on the caller's list do not reach the
     * Intent.
     */
    private static <T> ArrayList<T> toArrayList(List<T> objects) {
        return new ArrayList<>(objects);
    }

    /**
     * Builds the impression for a shown list of situations. The context, the parent path and the
     * shown situations go under three separate keys, and both lists pass through toArrayList, so
     * neither may be null.
     */
    public static Intent newTargetedSituationListImpression(SituationContext situationContext, List<TargetedSituation> parentSituationList, List<TargetedSituation> situationList) {
        Intent newIntent = new Intent();
        newIntent.setAction(TARGETED_SITUATION_LIST_IMPRESSION);
        newIntent.putExtra(ARG_SITUATION_CONTEXT, situationContext);
        newIntent.putParcelableArrayListExtra(ARG_PARENT_SITUATION_LIST, toArrayList(parentSituationList));
        newIntent.putParcelableArrayListExtra(ARG_SITUATION_LIST, toArrayList(situationList));
        return newIntent;
    }

    /**
     * Uses the same context and parent list as the list impression, but puts the single clicked
     * situation under ARG_SITUATION instead of a list. Receivers must read it as one Parcelable,
     * not as a list.
     */
    public static Intent newTargetedSituationClick(SituationContext situationContext, List<TargetedSituation> parentSituationList, TargetedSituation situation) {
        Intent newIntent = new Intent();
        newIntent.setAction(TARGETED_SITUATION_CLICK);
        newIntent.putExtra(ARG_SITUATION_CONTEXT, situationContext);
        newIntent.putParcelableArrayListExtra(ARG_PARENT_SITUATION_LIST, toArrayList(parentSituationList));
        newIntent.putExtra(ARG_SITUATION, situation);
        return newIntent;
    }

    /**
     * Station counterpart of the situation list impression: the shown stations go under
     * ARG_STATION_LIST next to the same context and parent list, and both lists must be non-null.
     */
    public static Intent newTargetedSituationStationListImpression(SituationContext situationContext, List<TargetedSituation> parentSituationList, List<Station> stationList) {
        Intent newIntent = new Intent();
        newIntent.setAction(TARGETED_SITUATION_STATION_LIST_IMPRESSION);
        newIntent.putExtra(ARG_SITUATION_CONTEXT, situationContext);
        newIntent.putParcelableArrayListExtra(ARG_PARENT_SITUATION_LIST, toArrayList(parentSituationList));
        newIntent.putParcelableArrayListExtra(ARG_STATION_LIST, toArrayList(stationList));
        return newIntent;
    }

    /**
     * The clicked station goes under ARG_STATION, the same key the player events use, beside the
     * context and the non-null parent list.
     */
    public static Intent newTargetedSituationStationClick(SituationContext situationContext, List<TargetedSituation> parentSituationList, Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(TARGETED_SITUATION_STATION_CLICK);
        newIntent.putExtra(ARG_SITUATION_CONTEXT, situationContext);
        newIntent.putParcelableArrayListExtra(ARG_PARENT_SITUATION_LIST, toArrayList(parentSituationList));
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    /**
     * Sign-in, sign-out and favorite-list changes carry no extras, so the action alone is the
     * whole message.
     */
    public static Intent newSignIn() {
        Intent newIntent = new Intent();
        newIntent.setAction(SESSION_SIGN_IN);
        return newIntent;
    }

    public static Intent newSignOut() {
        Intent newIntent = new Intent();
        newIntent.setAction(SESSION_SIGN_OUT);
        return newIntent;
    }

    public static Intent newFavoriteStationListChanged() {
        Intent newIntent = new Intent();
        newIntent.setAction(FAVORITE_STATION_LIST_CHANGED);
        return newIntent;
    }

    /**
     * The station-level player factories each put only the station and differ just in action.
     * Start and start-error form a pair, as do the three fetch-next events.
     */
    public static Intent newPlayerStationStart(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_START);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    public static Intent newPlayerStationStartError(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_START_ERROR);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    public static Intent newPlayerStationStop(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_STOP);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    public static Intent newPlayerStationFetchNextStart(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_FETCH_NEXT_START);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    public static Intent newPlayerStationFetchNextSuccess(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_FETCH_NEXT_SUCCESS);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    public static Intent newPlayerStationFetchNextError(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_FETCH_NEXT_ERROR);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    /**
     * Carries the station only. The new value of the can-call-next state is not in the Intent, so
     * a receiver must get it from elsewhere.
     */
    public static Intent newPlayerStationCanCallNextChange(Station station) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_STATION_CAN_CALL_NEXT_CHANGE);
        newIntent.putExtra(ARG_STATION, station);
        return newIntent;
    }

    /**
     * Song-level player events carry both the station and the song, so a receiver can tell which
     * station the song belongs to without tracking player state itself.
     */
    public static Intent newPlayerSongPrepare(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_PREPARE);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newPlayerSongStart(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_START);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newPlayerSongComplete(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_COMPLETE);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    /**
     * Progress carries no position or time field. A receiver that needs the playback position must
     * get it from outside this Intent.
     */
    public static Intent newPlayerSongProgress(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_PROGRESS);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newPlayerSongError(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_ERROR);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newPlayerSongPlay(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_PLAY);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newPlayerSongPause(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_PAUSE);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newPlayerSongStop(Station station, Song song) {
        Intent newIntent = new Intent();
        newIntent.setAction(PLAYER_SONG_STOP);
        newIntent.putExtra(ARG_STATION, station);
        newIntent.putExtra(ARG_SONG, song);
        return newIntent;
    }

    public static Intent newChromeCastStart() {
        Intent newIntent = new Intent();
        newIntent.setAction(CHROME_CAST_START);
        return newIntent;
    }

    /**
     * The only cast event with an extra: the status code is stored as an int under
     * ARG_CHROME_CAST_STATUS_CODE and must be read back with getIntExtra.
     */
    public static Intent newChromeCastStartError(int statusCode) {
        Intent newIntent = new Intent();
        newIntent.setAction(CHROME_CAST_START_ERROR);
        newIntent.putExtra(ARG_CHROME_CAST_STATUS_CODE, statusCode);
        return newIntent;
    }

    public static Intent newChromeCastDeviceListChanged() {
        Intent newIntent = new Intent();
        newIntent.setAction(CHROME_CAST_DEVICE_LIST_CHANGED);
        return newIntent;
    }

    public static Intent newChromeCastStop() {
        Intent newIntent = new Intent();
        newIntent.setAction(CHROME_CAST_STOP);
        return newIntent;
    }

    /**
     * Vote create and delete put the same SongVote under the same key, so only the action tells a
     * receiver which of the two happened.
     */
    public static Intent newSongVoteCreate(SongVote songVote) {
        Intent newIntent = new Intent();
        newIntent.setAction(SONG_VOTE_CREATE);
        newIntent.putExtra(ARG_SONG_VOTE, songVote);
        return newIntent;
    }

    public static Intent newSongVoteDelete(SongVote songVote) {
        Intent newIntent = new Intent();
        newIntent.setAction(SONG_VOTE_DELETE);
        newIntent.putExtra(ARG_SONG_VOTE, songVote);
        return newIntent;
    }

    /**
     * The five linking factories store the same three extras (mode, campaign id and the linked
     * flag) and differ only in action. The flag is stored as a boolean, so receivers read it with
     * getBooleanExtra.
     */
    public static Intent newGoogleLinkingImpression(String mode, String pcampaignId, boolean isLinked) {
        Intent newIntent = new Intent();
        newIntent.setAction(GOOGLE_LINKING_IMPRESSION);
        newIntent.putExtra(ARG_GOOGLE_LINKING_MODE, mode);
        newIntent.putExtra(ARG_GOOGLE_LINKING_PCAMPAIGN_ID, pcampaignId);
        newIntent.putExtra(ARG_GOOGLE_LINKING_IS_LINKED, isLinked);
        return newIntent;
    }

    public static Intent newGoogleLinkingClickAffirmative(String mode, String pcampaignId, boolean isLinked) {
        Intent newIntent = new Intent();
        newIntent.setAction(GOOGLE_LINKING_CLICK_AFFIRMATIVE);
        newIntent.putExtra(ARG_GOOGLE_LINKING_MODE, mode);
        newIntent.putExtra(ARG_GOOGLE_LINKING_PCAMPAIGN_ID, pcampaignId);
        newIntent.putExtra(ARG_GOOGLE_LINKING_IS_LINKED, isLinked);
        return newIntent;
    }

    public static Intent newGoogleLinkingClickDismissive(String mode, String pcampaignId, boolean isLinked) {
        Intent newIntent = new Intent();
        newIntent.setAction(GOOGLE_LINKING_CLICK_DISMISSIVE);
        newIntent.putExtra(ARG_GOOGLE_LINKING_MODE, mode);
        newIntent.putExtra(ARG_GOOGLE_LINKING_PCAMPAIGN_ID, pcampaignId);
        newIntent.putExtra(ARG_GOOGLE_LINKING_IS_LINKED, isLinked);
        return newIntent;
    }

    public static Intent newGoogleLinkingLinkSuccess(String mode, String pcampaignId, boolean isLinked) {
        Intent newIntent = new Intent();
        newIntent.setAction(GOOGLE_LINKING_LINK_SUCCESS);
        newIntent.putExtra(ARG_GOOGLE_LINKING_MODE, mode);
        newIntent.putExtra(ARG_GOOGLE_LINKING_PCAMPAIGN_ID, pcampaignId);
        newIntent.putExtra(ARG_GOOGLE_LINKING_IS_LINKED, isLinked);
        return newIntent;
    }

    public static Intent newGoogleLinkingLinkFailure(String mode, String pcampaignId, boolean isLinked) {
        Intent newIntent = new Intent();
        newIntent.setAction(GOOGLE_LINKING_LINK_FAILURE);
        newIntent.putExtra(ARG_GOOGLE_LINKING_MODE, mode);
        newIntent.putExtra(ARG_GOOGLE_LINKING_PCAMPAIGN_ID, pcampaignId);
        newIntent.putExtra(ARG_GOOGLE_LINKING_IS_LINKED, isLinked);
        return newIntent;
    }

    /**
     * Uses the Intent(String) constructor, which sets the action just as setAction does in the
     * other factories. The chained putExtra returns the same Intent, so one expression builds and
     * fills it.
     */
    public static Intent newSleepTimerArm(long fireTimeStamp) {
        return new Intent(SLEEP_TIMER_ARM).putExtra(ARG_FIRE_TIMESTAMP, fireTimeStamp);
    }

    /**
     * Disarm and fire carry no timestamp. Only arm tells receivers when the timer is due.
     */
    public static Intent newSleepTimerDisarm() {
        return new Intent(SLEEP_TIMER_DISARM);
    }

    public static Intent newSleepTimerFire() {
        return new Intent(SLEEP_TIMER_FIRE);
    }

    /**
     * Looks the manager up on each call instead of caching it. LocalBroadcastManager.getInstance
     * returns one shared instance per process, so every caller reaches the same set of receivers.
     */
    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(MainApplication.getInstance());
    }

    /**
     * Registers the receiver once per action, each time with its own one-action IntentFilter.
     * Passing no actions registers nothing, and a later call can add more actions for the same
     * receiver.
     */
    public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
        for (String action : actions) {
            getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * LocalBroadcastManager drops every filter registered for this receiver, so one call undoes
     * all earlier registerReceiver calls for it.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        getLocalBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Runs the onReceive of each receiver registered for the Intent's action on the calling thread
     * before returning. Receivers therefore see the extras immediately, and the call does nothing
     * when no receiver matches.
     */
    public static void sendBroadcastSync(Intent intent) {
        getLocalBroadcastManager().sendBroadcastSync(intent);
    }
}
