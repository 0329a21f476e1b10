/*
 * Checks launch routing: with no saved session the user is anonymous, and MainActivity opens
 * AuthActivity on its choice fragment and finishes; after signIn it opens ConciergeActivity
 * instead and finishes.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixdedex.activity.AuthActivity;
import com.ixdedex.activity.ConciergeActivity;
import com.ixdedex.activity.MainActivity;
import com.ixdedex.fragment.AuthChoiceFragment;
import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launcher routes by the saved session and finishes. */
public class LaunchTest extends AppTest {

    @Test
    public void startsSignedOut() {
        // With no saved session the session manager reports the name "null".
        assertEquals("null", app().getSessionManager().getName());
        assertTrue(app().getSession().getUser().isAnonymous());
    }

    @Test
    public void signedOutLaunchOpensSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The intent MainActivity started is passed to the new AuthActivity, so it starts as it
        // would from the launcher.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        assertTrue(auth.getSupportFragmentManager().findFragmentById(R.id.auth_content) instanceof AuthChoiceFragment);
    }

    @Test
    public void signedInLaunchOpensConcierge() throws Exception {
        // Signing in before MainActivity is built means its routing sees the saved session.
        signIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConciergeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
