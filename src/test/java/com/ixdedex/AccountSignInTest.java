/*
 * Drives the sign-in screen under Robolectric for password sign-in and its error dialogs, new
 * accounts with the birth-year picker, and Facebook and Google sign-in. Each test opens
 * AuthActivity, through openForm or directly, keeps it in the auth field and acts on a form
 * fragment. It then waits with await for the asynchronous reply before assertSignedIn checks the
 * session manager's name, the user's email, and that the screen moved on to the concierge and
 * finished.
 */
package com.ixdedex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.ixdedex.activity.AuthActivity;
import com.ixdedex.activity.ConciergeActivity;
import com.ixdedex.activity.GooglePlusTokenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Jobs 3 to 6: signing in with a password, Facebook or Google, and creating an account. */
public class AccountSignInTest extends AppTest {

    /**
     * Set by openForm and by the Facebook and Google tests; assertSignedIn reads it, so a test
     * must open the screen before calling that.
     */
    private AuthActivity auth;

    /** Opens the sign-in screen, pushes the form behind the button and fills its text fields. */
    private Fragment openForm(int button, int[] fields, String... values) throws Exception {
        // Each call builds a fresh AuthActivity, so a test that submits twice works on a new
        // screen each time.
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(button).performClick();
        idle();
        // idle() lets the click's fragment transaction run, so the form found here is the one the
        // button pushed into auth_content.
        Fragment form = auth.getSupportFragmentManager().findFragmentById(R.id.auth_content);
        // Fields and values pair by index, so values needs at least as many entries as fields or
        // the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) form.getView().findViewById(fields[i])).setText(values[i]);
        }
        return form;
    }

    private Fragment submitPassword(String email, String password) throws Exception {
        Fragment form = openForm(R.id.log_in_with_password, new int[] {R.id.email, R.id.password}, email, password);
        // Only starts the request; callers wait for its outcome themselves.
        form.getView().findViewById(R.id.login).performClick();
        return form;
    }

    private Fragment submitNewAccount(String username, String email, int birthYear) throws Exception {
        // The password is always "pw", and the values follow the field order: username, email,
        // password.
        Fragment form = openForm(R.id.new_account, new int[] {R.id.username, R.id.email, R.id.password}, username, email, "pw");
        // A birth year of zero or below skips the picker and leaves the year unset, which
        // refusedNewAccountsShowTheirError uses to get error_empty_birth_year.
        if (birthYear > 0) {
            form.getView().findViewById(R.id.birth_year).performClick();
            idle();
            // The picker dialog is found in the activity's fragment manager, not in the form's
            // child manager.
            AlertDialog years = (AlertDialog) ((DialogFragment) auth.getSupportFragmentManager()
                    .findFragmentByTag("birth_year_dialog")).getDialog();
            ((NumberPicker) shadowOf(years).getView()).setValue(birthYear);
            years.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        form.getView().findViewById(R.id.sign_up).performClick();
        return form;
    }

    /** Waits for the terms dialog in these fragments, then agrees once the terms are loaded. */
    static void agreeToTerms(final FragmentManager fragments) throws Exception {
        await(() -> fragments.findFragmentByTag("dialog-tos") != null);
        // The fragment is looked up again after the wait, and the dialog is final so the next
        // lambda can read it.
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("dialog-tos")).getDialog();
        await(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertSignedIn(String manager, String email) throws Exception {
        // Sign-in finishes asynchronously, so this wait must come before the checks that read the
        // session.
        await(() -> !app().getSession().getUser().isAnonymous());
        assertEquals(manager, app().getSessionManager().getName());
        assertEquals(email, app().getSession().getUser().getEmail());
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // checked only once.
        assertEquals(ConciergeActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void passwordSignInOpensConcierge() throws Exception {
        submitPassword("listener@example.com", "secret");
        assertSignedIn("password", "listener@example.com");
    }

    @Test
    public void passwordErrorsShowTheirDialog() throws Exception {
        // An empty email is refused before any request, so after idle() the dialog already shows
        // error_empty_email.
        submitPassword("", "secret");
        idle();
        assertEquals(auth.getString(R.string.error_empty_email), latestDialogMessage());

        final Fragment form = submitPassword("listener@example.com", "wrong");
        // The login button stays disabled while the request runs and is enabled again once the
        // error dialog appears.
        assertFalse(form.getView().findViewById(R.id.login).isEnabled());
        await(() -> form.getChildFragmentManager().findFragmentByTag("dialog-error") != null);
        assertEquals(auth.getString(R.string.error_incorrect_credentials), latestDialogMessage());
        assertTrue(app().getSession().getUser().isAnonymous());
        assertTrue(form.getView().findViewById(R.id.login).isEnabled());
    }

    @Test
    public void newAccountAgreesToTermsAndSignsIn() throws Exception {
        // nanoTime makes the username and email unique on each run, so the account is new every
        // time.
        String name = "new" + System.nanoTime();
        Fragment form = submitNewAccount(name, name + "@example.com", 1990);
        agreeToTerms(form.getChildFragmentManager());
        assertSignedIn("password", name + "@example.com");
        assertEquals(name, app().getSession().getUser().getUsername());
    }

    @Test
    public void refusedNewAccountsShowTheirError() throws Exception {
        submitNewAccount("nobody", "nobody@example.com", 0);
        idle();
        assertEquals(app().getString(R.string.error_empty_birth_year), latestDialogMessage());

        // The username is unique but the email belongs to the existing listener account, so the
        // refusal comes from the email; the message is compared as literal text.
        final Fragment taken = submitNewAccount("someone" + System.nanoTime(), "listener@example.com", 1980);
        await(() -> taken.getChildFragmentManager().findFragmentByTag("dialog-error") != null);
        assertEquals("An account with this email address already exists.", latestDialogMessage());
        assertTrue(app().getSession().getUser().isAnonymous());
    }

    @Test
    public void facebookSignInTradesTheSdkToken() throws Exception {
        Session facebook = new Session(app());
        Session.setActiveSession(facebook);
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Fragment choice = auth.getSupportFragmentManager().findFragmentById(R.id.auth_content);
        Fragment setup = choice.getChildFragmentManager().findFragmentById(R.id.login_with_facebook);

        // The SDK's own token API stands in for its login dialog.
        String token = "fb-token-" + System.nanoTime();
        // Opening the session with a fresh token starts the app's Facebook sign-in, and its terms
        // dialog then appears in the Facebook fragment's child manager.
        facebook.open(AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Collections.singletonList("email")), null);
        agreeToTerms(setup.getChildFragmentManager());
        // The expected email is empty for this Facebook sign-in.
        assertSignedIn("facebook", "");
        // The SDK token is kept under access-token in the session-facebook preferences.
        assertEquals(token, app().getSharedPreferences("session-facebook", 0).getString("access-token", null));

        // Signing out closes the SDK's session too.
        app().signOut();
        assertTrue(facebook.isClosed());
        // Waits for the logout reply so that it arrives within this test.
        AccountSessionTest.awaitLoggedOut();
    }

    @Test
    public void googleSignInValidatesTheToken() throws Exception {
        String account = "g" + System.nanoTime() + "@example.com";
        // The account has type com.google so the Google sign-in can find it among the device
        // accounts.
        shadowOf(AccountManager.get(app())).addAccount(new Account(account, "com.google"));
        // A cached token that the check refuses is invalidated, and a new one fetched.
        AccountManager.get(app()).setAuthToken(new Account(account, "com.google"),
                "oauth2: https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email", "expired");
        auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Fragment choice = auth.getSupportFragmentManager().findFragmentById(R.id.auth_content);
        Fragment setup = choice.getChildFragmentManager().findFragmentById(R.id.login_with_google);
        setup.getView().findViewById(R.id.login).performClick();

        // Robolectric only records the started activity, so the test builds
        // GooglePlusTokenActivity itself from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        final GooglePlusTokenActivity tokens = Robolectric.buildActivity(GooglePlusTokenActivity.class, request.intent).setup().get();
        await(tokens::isFinishing);
        ShadowActivity result = shadowOf(tokens);
        assertEquals(GooglePlusTokenActivity.RESULT_OK, result.getResultCode());
        // The returned token must begin with the account name followed by the oauth2 scope prefix.
        assertTrue(result.getResultIntent().getStringExtra(GooglePlusTokenActivity.ARG_ACCESS_TOKEN)
                .startsWith("standin-google:" + account + ":oauth2:"));

        // Hands the token activity's result back to the sign-in screen, as the framework would on
        // return.
        shadowOf(auth).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        agreeToTerms(setup.getChildFragmentManager());
        // A Google sign-in is recorded under the manager name google-plus, with the device account
        // as the user's email.
        assertSignedIn("google-plus", account);
    }
}
