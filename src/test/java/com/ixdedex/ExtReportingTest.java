/*
 * Checks that usage sessions open and close with the screens and that crash reports carry the
 * signed-in user's id. Session counts are compared with the count read at the start, not with
 * zero, so sessions left open elsewhere do not matter. The last test rebuilds the application by
 * hand to show that a saved sign-in is reported during start-up.
 */
package com.ixdedex;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.ixdedex.activity.AuthActivity;
import com.ixdedex.activity.UserRecentStationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 26: usage sessions follow the screens; crash reports carry the signed-in user's id. */
public class ExtReportingTest extends AppTest {

    @Test
    public void usageSessionsFollowTheScreens() throws Exception {
        signIn();
        // Taken after sign-in so the comparisons below count only this screen's session.
        int open = FlurryAgent.getOpenSessionCount();
        ActivityController<UserRecentStationsActivity> screen = Robolectric.buildActivity(UserRecentStationsActivity.class).setup();
        assertEquals(open + 1, FlurryAgent.getOpenSessionCount());
        // Stopping the screen, not destroying it, closes its session.
        screen.pause().stop();
        assertEquals(open, FlurryAgent.getOpenSessionCount());
        screen.destroy();

        app().signOut();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class).setup();
        assertEquals(open + 1, FlurryAgent.getOpenSessionCount());
        auth.pause().stop().destroy();
        assertEquals(open, FlurryAgent.getOpenSessionCount());
    }

    @Test
    public void crashReportsCarryTheSignedInUser() throws Exception {
        // "0" while signed out; the seeded user's id is "1".
        assertEquals("0", Crashlytics.getUserIdentifier());
        signIn();
        assertEquals("1", Crashlytics.getUserIdentifier());
        app().signOut();
        assertEquals("0", Crashlytics.getUserIdentifier());
    }

    @Test
    public void aRestartReportsTheSavedUserAtOnce() throws Exception {
        signIn();
        MainApplication restarted = new MainApplication();
        // attachBaseContext is protected, so reflection gives the new application the running
        // one's base context before onCreate.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
        restarted.onCreate();
        // The id comes from the stored session during onCreate, with no new sign-in.
        assertEquals("1", Crashlytics.getUserIdentifier());
    }
}
