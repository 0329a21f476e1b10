/*
 * Checks the app's advertising against the stub server: the display slot on the recent-stations
 * screen, the interstitial that runs before a station, and the video interstitial custom event
 * driven by hand. The screen helper sets the account's advertising flag on the server, revalidates
 * the session and waits until the session reports that value, so the screen is built with settled
 * ad state. Station starts are read from the application's started-service queue, which is cleared
 * before each click so that only the click's own start is seen.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.ad.MisaVoActivity;
import com.ixdedex.ad.MisaVoEvent;
import com.ixdedex.ad.MoPubManagedView;
import com.ixdedex.model.Station;
import com.ixdedex.service.PlayerService;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Job 25: the interstitial before a station, the display slot and the video interstitial. */
public class ExtAdsTest extends AppTest {

    /** A signed-in screen of a new account whose session has ads on or off. */
    private static UserRecentStationsActivity screen(boolean ads) throws Exception {
        // A new account with a matching Google account on the device, made by the linking tests'
        // helper.
        String email = ExtLinkingTest.signUpNewListener();
        server.setAdvertisingDisplay(email, ads);
        // Validation answers asynchronously, so the next line idles the main looper until showAds
        // matches the flag just set.
        app().validateSession();
        await(() -> app().getSession().showAds() == ads);
        return Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
    }

    /**
     * Takes, and so consumes, the next service start the application recorded and returns the id
     * of the Station in its PlayerService.STATION extra; 0 stands for no start at all, which the
     * assertions below rely on.
     */
    private static int startedStationId() {
        Intent start = shadowOf(app()).getNextStartedService();
        return start == null ? 0 : start.<Station>getParcelableExtra(PlayerService.STATION).getId();
    }

    @Test
    public void interstitialPlaysBeforeAStationWithAnAd() throws Exception {
        UserRecentStationsActivity screen = screen(true);
        // The slot is found by its tag under the content root, not by an id.
        MoPubManagedView slot = (MoPubManagedView) screen.findViewById(android.R.id.content).findViewWithTag("ad-slot");
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertTrue(slot.isLoaded());
        // The keywords are passed as the failure message so a mismatch shows the whole string.
        assertTrue(slot.getKeywords(), slot.getKeywords().contains("site:ixdedex,platform:android"));
        assertTrue(slot.getKeywords(), slot.getKeywords().endsWith("screen:recentstations"));

        Station station = ExtCastTest.station(4);
        assertTrue(station.hasInterstitialAd());
        int shown = MoPubInterstitial.getShownCount();
        // Drops starts queued by earlier steps so startedStationId sees only this click.
        shadowOf(app()).clearStartedServices();
        screen.onClick(null, station);
        // With ads on and a station that has its own interstitial, the click only queues the ad;
        // the station must not start within the click.
        assertEquals("started before the ad", 0, startedStationId());
        // Running the queued work shows the interstitial, which raises the shown count by one and
        // is followed by the start of station 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, MoPubInterstitial.getShownCount());
        assertEquals(4, startedStationId());
        // The player screen is opened once the station starts.
        assertNotNull(ExtLinkingTest.nextStarted(screen, PlayerActivity.class));
    }

    @Test
    public void withoutAdsNothingIsShown() throws Exception {
        UserRecentStationsActivity screen = screen(false);
        MoPubManagedView slot = (MoPubManagedView) screen.findViewById(android.R.id.content).findViewWithTag("ad-slot");
        assertEquals(View.GONE, slot.getVisibility());
        assertFalse(slot.isLoaded());

        int shown = MoPubInterstitial.getShownCount();
        shadowOf(app()).clearStartedServices();
        screen.onClick(null, ExtCastTest.station(4));
        // With ads off the start happens inside the click itself, before any idling.
        assertEquals(4, startedStationId());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling afterwards must not show anything, so the count stays where it was.
        assertEquals(shown, MoPubInterstitial.getShownCount());

        // Ads allowed after the screen opened: a station without its own ad starts at once.
        server.setAdvertisingDisplay(app().getSession().getUser().getEmail(), true);
        app().validateSession();
        await(() -> app().getSession().showAds());
        screen.onClick(null, ExtCastTest.station(1));
        // No idling is needed here: station 1 starts within the click even though the session now
        // allows ads.
        assertEquals(1, startedStationId());
    }

    /** Plays MoPub's part: loads the custom event, shows it, and records what it reports. */
    @Test
    public void videoInterstitialReportsToMoPub() throws Exception {
        // Each callback appends one word, so the whole order of reports is checked by one string
        // comparison.
        final List<String> reported = new ArrayList<>();
        CustomEventInterstitial.CustomEventInterstitialListener listener = new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { reported.add("loaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { reported.add("failed:" + errorCode); }
            public void onInterstitialShown() { reported.add("shown"); }
            public void onInterstitialClicked() { reported.add("clicked"); }
            public void onLeaveApplication() { reported.add("left"); }
            public void onInterstitialDismissed() { reported.add("dismissed"); }
        };
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MisaVoEvent event = new MisaVoEvent();
        // Loaded with empty local and server extras; the first report expected is "loaded".
        event.loadInterstitial(host, listener, new HashMap<String, Object>(), Collections.<String, String>emptyMap());
        event.showInterstitial();
        // showInterstitial starts the ad screen from the host; the test takes that intent and
        // builds the screen itself.
        MisaVoActivity ad = Robolectric.buildActivity(MisaVoActivity.class, ExtLinkingTest.nextStarted(host, MisaVoActivity.class)).setup().get();
        // The assertion after idling shows that neither back nor the click on the video finishes
        // the screen at once.
        ad.onBackPressed();
        // The click is what produces the "clicked" and "left" reports.
        ad.findViewById(R.id.video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isFinishing());
        // Fifteen seconds of main-looper time let the ad screen finish on its own, which reports
        // "dismissed".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(ad.isFinishing());
        assertEquals("[loaded, shown, clicked, left, dismissed]", reported.toString());

        // A server setting without a publisher makes the ad fail.
        reported.clear();
        // The same event object is loaded again, this time with server extras that carry the
        // publisher key.
        event.loadInterstitial(host, listener, new HashMap<String, Object>(), Collections.singletonMap("LR_PUBLISHER_ID", ""));
        event.showInterstitial();
        ad = Robolectric.buildActivity(MisaVoActivity.class, ExtLinkingTest.nextStarted(host, MisaVoActivity.class)).setup().get();
        // Loading still reports "loaded"; the failure comes only once the ad screen runs, and that
        // screen finishes itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.isFinishing());
        assertEquals("[loaded, failed:NETWORK_NO_FILL]", reported.toString());
    }
}
