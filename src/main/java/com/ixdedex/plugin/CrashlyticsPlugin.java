/*
 * Tags Crashlytics reports with the current user's id. register starts Crashlytics and sets the
 * identifier right away. It is set again on every sign-in and sign-out event.
 */
package com.ixdedex.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.model.Session;
import com.ixdedex.model.User;

public class CrashlyticsPlugin implements Plugin {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            sync();
        }
    };

    @Override
    public void register(final Context context) {
        // Start crashlytics
        Crashlytics.start(context);

        // Listen to session events
        Event.registerReceiver(receiver, Event.SESSION_SIGN_IN, Event.SESSION_SIGN_OUT);
        // This first sync covers a user who is already signed in before any session event arrives.
        sync();
    }

    private void sync() {
        final MainApplication application = MainApplication.getInstance();
        final Session session = application.getSession();
        final User user = session.getUser();
        // sync dereferences the session and the user without null checks, so both must exist
        // whenever it runs. Joining with "" turns the id into a String whatever its type.
        Crashlytics.setUserIdentifier("" + user.getId());
    }

}
