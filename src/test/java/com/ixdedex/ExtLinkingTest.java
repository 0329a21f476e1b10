/*
 * Checks the Google linking offer, the linking screen, its event log and the UTC offset helpers.
 * signUpNewListener and nextStarted are shared with the ad tests: one makes a signed-in account
 * with a Google account on the device, the other finds a started screen by class. The log tests
 * count the server's tracked posts under "link/google/log" before acting and read only the later
 * ones, since the stub server and its records outlive each test. loggedEvents runs the debounce
 * clock, waits for a new post and flattens the events of every post since that count into one
 * array.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixdedex.activity.GoogleLinkingActivity;
import com.ixdedex.activity.GooglePlusTokenActivity;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.model.GoogleLinkingLog;
import com.ixdedex.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** Job 24: the Google Play Music linking offer, the link itself and its event log. */
public class ExtLinkingTest extends AppTest {

    /** Signs in a new account (unlinked, no ads, a Google account on the device); returns its email. */
    static String signUpNewListener() throws Exception {
        // signUp leaves the new account signed in, with the terms already accepted.
        String email = signUp();
        shadowOf(AccountManager.get(app())).addAccount(new Account(email.replace("@example.com", "@gmail.com"), "com.google"));
        return email;
    }

    /**
     * Consumes the activity's started-activity queue until it finds the target class, so the
     * intents it skips are gone for any later call; null when none matches.
     */
    static Intent nextStarted(Activity activity, Class<?> target) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The events of the log requests after the first {@code from}, once the debounce has run. */
    private static JSONArray loggedEvents(int from) throws Exception {
        // Ten seconds of looper time let the debounced log go out; the wait then idles until a
        // post past the old count has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> server.getTracked("link/google/log").size() > from);
        List<JSONObject> posts = server.getTracked("link/google/log");
        JSONArray events = new JSONArray();
        // Starting at from skips posts made before the test took its count.
        for (JSONObject post : posts.subList(from, posts.size())) {
            JSONArray batch = post.getJSONArray("events");
            for (int i = 0; i < batch.length(); i++) {
                events.put(batch.get(i));
            }
        }
        return events;
    }

    /**
     * Joins the event names with single spaces; a missing name adds an empty string.
     */
    private static String names(JSONArray events) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            names.append(i == 0 ? "" : " ").append(events.optJSONObject(i).optString("event"));
        }
        return names.toString();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void offerLinksTheAccountAndLogsEachStep() throws Exception {
        signUpNewListener();
        // Start as a fresh process would, with no offer time in memory or stored.
        Field lastOffer = GoogleLinkingActivity.class.getDeclaredField("cachedLastLinkingOfferDate");
        lastOffer.setAccessible(true);
        lastOffer.set(null, null);
        // Taken before the offer so that only this test's log posts are read later.
        int logged = server.getTracked("link/google/log").size();

        Activity screen = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        // The first screen of the new account opens the offer.
        Intent offer = nextStarted(screen, GoogleLinkingActivity.class);
        assertNotNull(offer);
        // The frequency cap holds across a restart: the stored time stays, the static value goes.
        lastOffer.set(null, null);
        Activity nextScreen = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        assertNull("offered again within the cap", nextStarted(nextScreen, GoogleLinkingActivity.class));

        // Built from the offer's own intent so it matches what the screen started.
        GoogleLinkingActivity linking = Robolectric.buildActivity(GoogleLinkingActivity.class, offer).setup().get();
        assertEquals("Take your stations further", title(linking));
        linking.findViewById(R.id.affirm_button).performClick();
        // The token screen is run by the test itself and its result handed back to the linking
        // screen, as the system would.
        ShadowActivity.IntentForResult tokenRequest = shadowOf(linking).getNextStartedActivityForResult();
        GooglePlusTokenActivity token = Robolectric.buildActivity(GooglePlusTokenActivity.class, tokenRequest.intent).setup().get();
        await(token::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
        shadowOf(linking).receiveResult(tokenRequest.intent, Activity.RESULT_OK, shadowOf(token).getResultIntent());
        // Linking finishes asynchronously; the session then reports the account linked and the
        // title changes.
        await(() -> app().getSession().isLinkedToGoogle());
        assertEquals("Accounts linked", title(linking));

        linking.findViewById(R.id.dismiss_button).performClick();
        assertTrue(linking.isFinishing());

        JSONArray events = loggedEvents(logged);
        assertEquals("impression click:affirmative link:succeeded click:dismissive", names(events));
        assertFalse(events.getJSONObject(0).getBoolean("is_linked_to_google"));
        // The third event, link:succeeded, is the first one sent with the account already linked.
        assertTrue(events.getJSONObject(2).getBoolean("is_linked_to_google"));
        assertEquals("transition", events.getJSONObject(2).getString("mode"));
        assertEquals("ixdedex-android", events.getJSONObject(2).getString("pcampaign_id"));
    }

    @Test
    public void refusedTokenShowsAnErrorAndLogsTheFailure() throws Exception {
        signUpNewListener();
        int logged = server.getTracked("link/google/log").size();
        GoogleLinkingActivity linking = Robolectric.buildActivity(GoogleLinkingActivity.class,
                GoogleLinkingActivity.newIntent(app())).setup().get();
        linking.findViewById(R.id.affirm_button).performClick();
        ShadowActivity.IntentForResult tokenRequest = shadowOf(linking).getNextStartedActivityForResult();

        // A token the linking request turns down, handed back as if the token screen had
        // succeeded.
        Intent refused = new Intent().putExtra(GooglePlusTokenActivity.ARG_ACCESS_TOKEN, "not-a-google-token");
        shadowOf(linking).receiveResult(tokenRequest.intent, Activity.RESULT_OK, refused);
        await(() -> linking.getSupportFragmentManager().findFragmentByTag("dialog-error") != null);
        // Once the error dialog shows, the progress dialog must be gone.
        assertNull(linking.getSupportFragmentManager().findFragmentByTag("dialog-progress"));
        assertEquals("Take your stations further", title(linking));
        assertFalse(app().getSession().isLinkedToGoogle());

        JSONArray events = loggedEvents(logged);
        assertEquals("impression click:affirmative link:failed", names(events));
        assertFalse(events.getJSONObject(2).getBoolean("is_linked_to_google"));
    }

    @Test
    public void noOfferClosesTheScreenWithoutAnImpression() throws Exception {
        final int[] impressions = {0};
        // Counts every impression broadcast so the test can prove none is sent.
        Event.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                impressions[0]++;
            }
        }, "com.ixdedex.event.google-linking.impression");
        // Signed out, the session's linking mode is "none".
        GoogleLinkingActivity linking = Robolectric.buildActivity(GoogleLinkingActivity.class,
                GoogleLinkingActivity.newIntent(app())).setup().get();
        // The screen finishes while being set up, before it could log an impression.
        assertTrue(linking.isFinishing());
        assertEquals(0, impressions[0]);
    }

    @Test
    public void theLogKeepsTextBeyondLatin1() throws Exception {
        int logged = server.getTracked("link/google/log").size();
        // Text with one character outside ASCII and one outside Latin-1.
        JSONObject event = new JSONObject().put("event", "caf\u00e9 \u2615");
        FindListsTest.<JSONObject>answer(h -> GoogleLinkingLog.track(app(), Collections.singletonList(event), h));
        // The post at the old count is this test's own; its event text must arrive unchanged.
        assertEquals("caf\u00e9 \u2615", server.getTracked("link/google/log").get(logged).getJSONArray("events").getJSONObject(0).getString("event"));
    }

    @Test
    public void utcOffsetsAreWholeSecondsAndZeroIsPositive() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            // One hour east of UTC is 3600 seconds.
            assertEquals(3600, DateUtil.getUTCOffsetSeconds());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:30"));
            // Offsets west of UTC get a minus sign, and half hours appear as minutes.
            assertEquals("-05:30", DateUtil.getUTCOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // A zero offset is written with a plus sign.
            assertEquals("+00:00", DateUtil.getUTCOffset());
            // One of the two keeps summer time on any day of the year: the offset in force counts.
            for (String id : new String[] {"Europe/Berlin", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // getOffset at the current instant includes summer time; dividing by 1000 turns
                // milliseconds into seconds.
                assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, DateUtil.getUTCOffsetSeconds());
            }
            // The loop leaves Sydney as the default zone: 36000 seconds is its standard +10:00, so
            // anything more means summer time and +11:00.
            assertEquals(DateUtil.getUTCOffsetSeconds() > 36000 ? "+11:00" : "+10:00", DateUtil.getUTCOffset());
        } finally {
            // Restores the default zone so later tests see the one they started with.
            TimeZone.setDefault(zone);
        }
    }
}
