/*
 * Robolectric tests that drive the concierge screen down its list levels by clicking rows, then
 * check the player start the app asked for and the tracking posts the test server recorded. The
 * static helpers are shared with other test classes. shown polls until the list under a root view
 * is visible and long enough. pick clicks a row once that row exists. startedStation and
 * assertPlayerOpened each take the next recorded start, so each call uses up one start. One test
 * traces a drill-down and its burst of six tracking events; the other checks that going back drops
 * the levels left, so a new path starts from the top.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;

import com.ixdedex.activity.ConciergeActivity;
import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.model.Session;
import com.ixdedex.model.Station;
import com.ixdedex.model.TargetedSituation;
import com.ixdedex.player.model.ConciergeStationStartContext;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.service.PlayerService;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 9: the concierge drills down from situations to stations and tracks what was seen. */
public class FindConciergeTest extends AppTest {

    /** Waits until the object list under root shows more than min rows. */
    static AdapterView<?> shown(Callable<View> root, int min) throws Exception {
        // A one-element array lets the lambda hand the found list back out, since a local captured
        // by a lambda must be effectively final.
        final AdapterView<?>[] list = new AdapterView<?>[1];
        await(() -> {
            View view = root.call();
            // While no fragment has attached its view, root gives null; the condition then stays
            // false and await keeps polling instead of throwing.
            list[0] = view == null ? null : (AdapterView<?>) view.findViewById(R.id.object_list);
            // pick passes the position as min, so for position 1 this waits for at least two rows
            // and the row to click exists.
            return list[0] != null && list[0].isShown() && list[0].getCount() > min;
        });
        return list[0];
    }

    /** Waits for the list under root, then clicks the row at position. */
    static AdapterView<?> pick(Callable<View> root, int position) throws Exception {
        AdapterView<?> list = shown(root, position);
        // A null view is enough here: performItemClick hands the position and the adapter's id for
        // that row to the list's item click listener.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Runs the work the click posted before the caller looks at the next level or the started
        // intents.
        idle();
        return list;
    }

    /**
     * Taking the content view as root finds the list of whichever level currently shows it.
     */
    static AdapterView<?> pick(Activity activity, int position) throws Exception {
        return pick(() -> activity.findViewById(android.R.id.content), position);
    }

    /** Checks that the player service was sent the station; gives the start context it came with. */
    @SuppressWarnings("unchecked")
    static <T extends StationStartContext> T startedStation(int stationId) {
        // getNextStartedService removes the intent from the recorded queue, so every call must
        // pair with exactly one station start.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        assertEquals(stationId, ((Station) service.getParcelableExtra(PlayerService.STATION)).getId());
        // The cast is unchecked: the caller's target type picks T, and a context of another class
        // fails only where the result is assigned.
        return (T) service.getParcelableExtra(PlayerService.STATION_START_CONTEXT);
    }

    static void assertPlayerOpened(ContextWrapper context) {
        // Also removes the started intent from the queue, so each check consumes one activity
        // start.
        assertEquals(PlayerActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reduces situations to their ids so a path compares as a string, for example "[s1, s1-2]".
     */
    static List<String> ids(List<TargetedSituation> situations) {
        List<String> ids = new ArrayList<String>();
        for (TargetedSituation situation : situations) {
            ids.add(situation.getId());
        }
        return ids;
    }

    @Test
    public void drillsDownToAStationAndTracksWhatWasSeen() throws Exception {
        signIn();
        ConciergeActivity activity = Robolectric.buildActivity(ConciergeActivity.class).setup().get();
        // Row 0 of the top level is s1; the level it opens shows two child situations.
        assertEquals(2, pick(activity, 0).getCount());
        // pick returns the list it clicked, so item 1 of it is the situation just chosen.
        assertEquals("s1-2", ((TargetedSituation) pick(activity, 1).getItemAtPosition(1)).getId());
        // The third click is on the station level; its row 0 is station 4.
        Station station = (Station) pick(activity, 0).getItemAtPosition(0);
        assertEquals(4, station.getId());

        // The start context carries the situations clicked on the way, in the order they were
        // picked.
        ConciergeStationStartContext context = startedStation(station.getId());
        assertEquals("[s1, s1-2]", ids(context.getParentSituationList()).toString());
        // A Parcel round trip checks that the situation context survives being written and read
        // back, as it must when carried in an intent.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(context, 0);
        // Rewinds to the start so readParcelable reads what was just written.
        parcel.setDataPosition(0);
        assertNotNull(((ConciergeStationStartContext) parcel.readParcelable(getClass().getClassLoader())).getSituationContext());
        assertPlayerOpened(activity);

        // Tracking waits ten quiet seconds, then posts every event of the burst at once.
        int posts = server.getTracked("situation/track").size();
        // Nine seconds is still inside the quiet period, so no new post may appear; the two
        // seconds after it take the total to eleven, past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(posts, server.getTracked("situation/track").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Plugins of earlier tests' applications stay on the shared LocalBroadcastManager and post
        // too, with their own leftovers: this application's post is the one of this burst alone.
        final JSONArray[] events = new JSONArray[1];
        // Polls because the post reaches the server asynchronously after the looper has run.
        await(() -> {
            List<JSONObject> tracked = server.getTracked("situation/track");
            // Only posts made after the count taken before the burst are looked at.
            for (JSONObject post : tracked.subList(posts, tracked.size())) {
                // A post of another length is passed over and leaves events[0] as it was; the last
                // post with exactly six events wins.
                events[0] = post.getJSONArray("events").length() == 6 ? post.getJSONArray("events") : events[0];
            }
            return events[0] != null;
        });
        // Each entry is type, parent situation ids, shown or clicked situation ids, station ids.
        // An impression lists what a level showed, a click what was picked: the station level
        // showed 4 and 3 and the click took 4.
        String[] expected = {
            "impression [] [\"s1\",\"s2\"] []", "click [] [\"s1\"] []",
            "impression [\"s1\"] [\"s1-1\",\"s1-2\"] []", "click [\"s1\"] [\"s1-2\"] []",
            "impression [\"s1\",\"s1-2\"] [] [4,3]", "click [\"s1\",\"s1-2\"] [] [4]"};
        for (int i = 0; i < expected.length; i++) {
            JSONObject event = events[0].getJSONObject(i);
            // JSONArray prints without spaces, which is the form the expected strings use.
            assertEquals(expected[i], event.getString("type") + " " + event.get("parent_situation_ids") + " "
                    + event.get("situation_ids") + " " + event.get("station_ids"));
        }
    }

    @Test
    public void goingBackForgetsTheLevelsLeft() throws Exception {
        signIn();
        ConciergeActivity activity = Robolectric.buildActivity(ConciergeActivity.class).setup().get();
        // Two clicks go to s1 and then to its first child, s1-1.
        pick(activity, 0);
        pick(activity, 0);
        // Waits until the station level shows before backing out, so both back presses have a
        // level to leave.
        shown(() -> activity.findViewById(android.R.id.content), 0);
        // The two presses climb from the station level to the top level.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        // The new path takes row 1 at each level; a parent path starting with s2 shows the earlier
        // levels were forgotten.
        pick(activity, 1);
        pick(activity, 1);
        Station station = (Station) pick(activity, 1).getItemAtPosition(1);
        ConciergeStationStartContext context = startedStation(station.getId());
        assertEquals("[s2, s2-2]", ids(context.getParentSituationList()).toString());

        // Leaving the top level closes the screen.
        for (int i = 0; i < 3; i++) {
            // Three presses leave the station level, the child level and then the top level, which
            // finishes the activity.
            activity.onBackPressed();
            idle();
        }
        assertTrue(activity.isFinishing());
    }
}
