/*
 * Finishes its host activity when the signed-in state no longer fits the required mode or when the
 * signed-in user changes. The user seen at creation is remembered, and saved state keeps it across
 * re-creation; checkUser compares it with the application session's current user. Checks run at
 * creation, at every resume, and on each sign-in or sign-out event received while the activity is
 * resumed.
 */
package com.ixdedex.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.model.User;
import com.ixdedex.util.Foreman;

public class SessionWorker implements Foreman.Worker {

    private static final String ARG_USER = "com.ixdedex.session.session-worker.user";
    private static final String LOG_TAG = SessionWorker.class.getSimpleName();

    public enum Mode {
        REQUIRE_AUTHENTICATION,
        REQUIRE_ANONYMOUS
    }

    private Mode mode;
    private User user;
    /**
     * Set by onAttach, which must come before onCreate because checkUser finishes this activity.
     */
    private Activity activity;

    public SessionWorker(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // grab user
        user = MainApplication.getInstance().getSession().getUser();
        if (savedInstanceState != null) {
            // On re-creation the saved user replaces the current one, so a user change while the
            // activity was gone still finishes it.
            user = savedInstanceState.getParcelable(ARG_USER);
        }
        // make sure everything is still ok
        checkUser();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public void onSyncToolbarMenu(Menu menu) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        // Registered only between onResume and onPause; session changes made while paused are
        // caught by the checkUser call that follows.
        Event.registerReceiver(receiver, Event.SESSION_SIGN_IN, Event.SESSION_SIGN_OUT);

        // make sure everything is still ok
        checkUser();
        // make sure session is still valid
        MainApplication.getInstance().maybeValidateSession();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_USER, user);
    }

    @Override
    public void onPause() {
        Event.unregisterReceiver(receiver);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    // components

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkUser();
        }
    };

    private void checkUser() {
        User currentUser = MainApplication.getInstance().getSession().getUser();

        // handle REQUIRE_AUTHENTICATION
        if (mode == Mode.REQUIRE_AUTHENTICATION && currentUser.isAnonymous()) {
            activity.finish();
        }

        // handle REQUIRE_ANONYMOUS
        if (mode == Mode.REQUIRE_ANONYMOUS && !currentUser.isAnonymous()) {
            activity.finish();
        }

        // handle user changing beneath us
        if (user != null && user.getId() != currentUser.getId()) {
            activity.finish();
        }
    }

}
