package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.ixdedex.activity.AuthActivity;
import com.ixdedex.activity.ConciergeActivity;
import com.ixdedex.activity.MainActivity;
import com.ixdedex.activity.SettingsActivity;
import com.ixdedex.fragment.TOSDialogFragment;
import com.ixdedex.model.Client;
import com.ixdedex.model.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 2, 7 and 8: moving version 1 sign-in data, the account page and sign-out, keeping the
 * session valid, and accepting or refusing updated terms.
 */
public class AccountSessionTest extends AppTest {

    /** Waits for the server's answer to the sign-out, which clears the session cookie. */
    static void awaitLoggedOut() throws Exception {
        await(() -> "<none>".equals(Client.getSessionId()));
    }

    /** Launches with version 1 data: returns the screen it routes to once migrated. */
    private String launchMigrating(String oldPreferences, String key, String value) throws Exception {
        // Version 1 password data. When oldPreferences is this same store, the next line writes
        // the same email again.
        app().getSharedPreferences("ixdedex_user", 0).edit()
                .putString("email", "listener@example.com").putString("password", "secret").commit();
        app().getSharedPreferences(oldPreferences, 0).edit().putString(key, value).commit();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes once migration has routed on.
        await(main::isFinishing);
        // The default of 1 means a missing key fails as the old format.
        assertEquals(2, app().getSharedPreferences("internal", 0).getInt("data-format", 1));
        // Both old stores must be emptied, whichever one held the data.
        assertTrue(app().getSharedPreferences("ixdedex_user", 0).getAll().isEmpty());
        assertTrue(app().getSharedPreferences("fb_user", 0).getAll().isEmpty());
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void passwordDataSignsInAgain() throws Exception {
        assertEquals(ConciergeActivity.class.getName(), launchMigrating("ixdedex_user", "email", "listener@example.com"));
        assertEquals("password", app().getSessionManager().getName());
        // Migration keeps the email but never the password.
        assertEquals("listener@example.com", app().getSharedPreferences("session-password", 0).getString("email", null));
        assertNull(app().getSharedPreferences("session-password", 0).getString("password", null));
    }

    @Test
    public void facebookDataWinsAndARefusedUpgradeStillFinishes() throws Exception {
        // An unknown Facebook user must first accept the terms, so the upgrade is refused.
        assertEquals(AuthActivity.class.getName(), launchMigrating("fb_user", "access_token", "unknown-" + System.nanoTime()));
        // A session manager named "null" means nobody is signed in.
        assertEquals("null", app().getSessionManager().getName());
        assertTrue(app().getSession().getUser().isAnonymous());
    }

    @Test
    public void settingsShowAccountAndSignOut() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Listener <listener@example.com>", ((TextView) settings.findViewById(R.id.account)).getText().toString());
        assertEquals("5.3.0.4", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        settings.findViewById(R.id.open_source_licenses).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length > 0);

        settings.findViewById(R.id.sign_out).performClick();
        // Sign-out finishes settings at once; the server's logout reply is awaited further down.
        assertTrue(settings.isFinishing());
        assertEquals("null", app().getSessionManager().getName());
        assertTrue(app().getSession().getUser().isAnonymous());
        assertTrue(app().getSharedPreferences("session-password", 0).getAll().isEmpty());
        awaitLoggedOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After sign-out, a fresh launch routes to the sign-in screen.
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void validationSignsInAgainOrSignsOut() throws Exception {
        signIn();
        // The server no longer knows this client: a password an earlier version saved signs in
        // again, and is then dropped.
        app().getSharedPreferences("session-password", 0).edit().putString("password", "secret").commit();
        final Session before = app().getSession();
        Client.reset();
        app().validateSession();
        // Signing in again replaces the session object, so the test waits for a different
        // instance.
        await(() -> app().getSession() != before);
        assertEquals("password", app().getSessionManager().getName());
        assertFalse(app().getSession().getUser().isAnonymous());
        // The saved password is dropped once it has been used.
        assertNull(app().getSharedPreferences("session-password", 0).getString("password", null));

        // With no password kept, the server refuses to sign in again and the user is signed out.
        Client.reset();
        app().validateSession();
        await(() -> app().getSession().getUser().isAnonymous());
        assertEquals("null", app().getSessionManager().getName());
        idle(); // lets the sign-out's logout reply arrive within this test
    }

    /** Signs a new account in, then publishes newer terms; the concierge opens on the terms dialog. */
    private AlertDialog termsUpdateDialog() throws Exception {
        signUp();
        // Terms version "3" is newer than the one the account accepted; the tests below set it
        // back to "2".
        server.setTosVersion("3");
        app().validateSession();
        // Validation must flag the newer terms before the concierge opens, or no terms dialog is
        // shown.
        await(() -> app().getSession().needsTOSUpdate());

        ConciergeActivity concierge = Robolectric.buildActivity(ConciergeActivity.class).setup().get();
        final TOSDialogFragment terms = (TOSDialogFragment) concierge.getSupportFragmentManager().findFragmentByTag("dialog-tos");
        // The positive button is enabled only once the terms have loaded.
        await(() -> ((AlertDialog) terms.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return (AlertDialog) terms.getDialog();
    }

    @Test
    public void agreeingToUpdatedTermsAcceptsThem() throws Exception {
        try {
            termsUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> !app().getSession().needsTOSUpdate());
            assertFalse(app().getSession().getUser().isAnonymous());
        } finally {
            // Restores the terms version so later tests sharing the server are not asked to accept
            // terms.
            server.setTosVersion("2");
        }
    }

    @Test
    public void refusingUpdatedTermsSignsOut() throws Exception {
        try {
            termsUpdateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Lets the sign-out run before its results are checked.
            idle();
            assertEquals("null", app().getSessionManager().getName());
            assertTrue(app().getSession().getUser().isAnonymous());
            awaitLoggedOut();
        } finally {
            // Restores the terms version so later tests sharing the server are not asked to accept
            // terms.
            server.setTosVersion("2");
        }
    }
}
