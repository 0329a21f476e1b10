package com.ixdedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.fragment.AuthChoiceFragment;
import com.ixdedex.fragment.LoginWithPasswordFragment;
import com.ixdedex.fragment.NewAccountFragment;

/**
 * Sign-in screen. It shows the sign-in choices, pushes the password and new-account forms on the
 * back stack, and opens the concierge once a sign-in succeeds; the session worker then finishes
 * it.
 */
public class AuthActivity extends AuthActivityBase {

    private final BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens the concierge on every sign-in broadcast; this screen does not finish itself
            // here.
            startActivity(ConciergeActivity.newIntent(AuthActivity.this));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Registered for the whole life of the screen, so a sign-in finished while another
        // activity (such as the Google token screen) is on top still opens the concierge.
        Event.registerReceiver(signInReceiver, Event.SESSION_SIGN_IN);

        // After a recreation the fragment manager restores the shown fragments itself.
        if (savedInstanceState == null) {
            // The container is empty on first creation, so the choice fragment is added, not
            // replaced.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.auth_content, AuthChoiceFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super, pairing the registration in onCreate, so no sign-in reaches a
        // destroyed screen.
        Event.unregisterReceiver(signInReceiver);
        super.onDestroy();
    }

    public void startNewAccount() {
        // Back returns to the sign-in choices.
        pushFragment(NewAccountFragment.newInstance());
    }

    public void startLoginWithPassword() {
        pushFragment(LoginWithPasswordFragment.newInstance());
    }

    /**
     * Slides the fragment in over the current one; back slides it out again.
     */
    private void pushFragment(Fragment fragment) {
        // The four animations are enter, exit, pop enter and pop exit; the last two play when back
        // is pressed.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.auth_content, fragment)
                .addToBackStack(null)
                .commit();
    }
}
