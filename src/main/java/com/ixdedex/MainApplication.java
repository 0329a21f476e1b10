/*
 * Application singleton holding the current session and the session manager that produced it, both
 * saved in a private preference file so a restart brings back the signed-in user. onCreate
 * restores them, registers the plugins, and checks the session with the server only when one was
 * restored. signIn and signOut replace both and broadcast an event; maybeValidateSession re-checks
 * only once fifteen minutes have passed since the last check or session change.
 * performAuthenticatedAction holds one action until the next sign-in, and the class also hands out
 * the player service, the API base URLs and a lazily made sleep timer.
 */
package com.ixdedex;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixdedex.activity.AuthActivity;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Session;
import com.ixdedex.model.Station;
import com.ixdedex.player.SleepTimerManager;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.plugin.ConciergeTrackingPlugin;
import com.ixdedex.plugin.CrashlyticsPlugin;
import com.ixdedex.plugin.GoogleLinkingTrackingPlugin;
import com.ixdedex.plugin.Plugin;
import com.ixdedex.plugin.RemoteControlPlugin;
import com.ixdedex.service.PlayerService;
import com.ixdedex.session.FacebookSessionManager;
import com.ixdedex.session.GooglePlusSessionManager;
import com.ixdedex.session.NullSessionManager;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;
import com.ixdedex.widget.WidgetPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the signed-in session and its manager, starts the plugins and the player service.
 */
public class MainApplication extends Application {

    private static final String PREFERENCES = "application";
    private static final String PREFERENCE_SESSION_MANAGER = "session-manager";
    private static final String PREFERENCE_SESSION = "session";
    /**
     * 1000 * 60 * 15 = 900000 ms, fifteen minutes.
     */
    private static final long VALIDATE_INTERVAL = 1000 * 60 * 15;

    /**
     * Set in onCreate; getInstance returns null before the application is created.
     */
    private static MainApplication instance;

    private Session session = Session.newDefault();
    private SessionManager sessionManager;
    private SleepTimerManager sleepTimer;
    /**
     * Only one deferred action is held; a second call while signed out replaces the first.
     */
    private PendingAction pendingAction;
    /**
     * Time in epoch milliseconds of the last check or session change; it is 0 until then, so the
     * first maybeValidateSession always validates.
     */
    private long lastValidation;

    public interface PendingAction {
        void performAction();
    }

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The manager and session that sign-in saved come back before the plugins start, so they
        // see the signed-in user; the server is asked after that.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // A missing or unknown name falls back to NullSessionManager through newSessionManager.
        sessionManager = newSessionManager(preferences.getString(PREFERENCE_SESSION_MANAGER, NullSessionManager.NAME));
        String saved = preferences.getString(PREFERENCE_SESSION, null);
        // A saved session counts only with a real manager; after signOut the saved manager is
        // NullSessionManager, so the saved default session is not restored.
        boolean restored = saved != null && !(sessionManager instanceof NullSessionManager);
        if (restored) {
            try {
                session = new Session(new JSONObject(saved));
            } catch (JSONException e) {
                // Unreadable JSON falls back to the default session, but restored stays true, so
                // the server is still asked below.
                session = Session.newDefault();
            }
        }

        Plugin[] plugins = {new CrashlyticsPlugin(), new RemoteControlPlugin(),
                new ConciergeTrackingPlugin(), new GoogleLinkingTrackingPlugin(), new WidgetPlugin()};
        for (Plugin plugin : plugins) {
            plugin.register(this);
        }

        // Without a restored session the default one is kept and no server call is made.
        if (restored) {
            validateSession();
        }
    }

    private SessionManager newSessionManager(String name) {
        if (PasswordSessionManager.NAME.equals(name)) {
            return new PasswordSessionManager();
        } else if (FacebookSessionManager.NAME.equals(name)) {
            return new FacebookSessionManager();
        } else if (GooglePlusSessionManager.NAME.equals(name)) {
            return new GooglePlusSessionManager();
        }
        // Also reached for NullSessionManager.NAME itself and for any name matching none of the
        // three.
        return new NullSessionManager();
    }

    public String getApiBaseUrl() {
        return getString(R.string.api_base_url);
    }

    public String getApiHTTPSBaseUrl() {
        return getString(R.string.api_https_base_url);
    }

    public Session getSession() {
        return session;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        // The field changes at once; apply writes the preference in the background.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putString(PREFERENCE_SESSION_MANAGER, sessionManager.getName()).apply();
    }

    private void setSession(Session session) {
        this.session = session;
        // Setting a session counts as a check, which restarts the fifteen-minute window.
        lastValidation = System.currentTimeMillis();
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putString(PREFERENCE_SESSION, session.toJSON().toString()).apply();
    }

    public void signIn(Session session, SessionManager sessionManager) {
        // Both are stored before the synchronous broadcast, so receivers already see the new
        // session and manager.
        setSessionManager(sessionManager);
        setSession(session);
        Event.sendBroadcastSync(Event.newSignIn());

        // The field is cleared before the action runs, so an action that defers again is not lost
        // and a later sign-in does not run this one twice.
        PendingAction action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.performAction();
        }
    }

    public void signOut() {
        // The server logout is asynchronous and resets Client on either outcome; the local state
        // below is reset at once without waiting for it.
        Session.logOut(this, new API.ObjectResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                Client.reset();
            }

            @Override
            public void onError(Throwable throwable) {
                Client.reset();
            }
        });
        sessionManager.reset();
        setSessionManager(new NullSessionManager());
        setSession(Session.newDefault());
        Event.sendBroadcastSync(Event.newSignOut());
    }

    /**
     * Asks the server for the current session. When the server no longer knows the user, the
     * manager signs in again with what it saved; if the server refuses that, the user is signed
     * out.
     */
    public void validateSession() {
        lastValidation = System.currentTimeMillis();
        // Captured so the callbacks can tell whether a sign-in or sign-out replaced the manager
        // meanwhile.
        final SessionManager manager = sessionManager;
        manager.validate();
        Session.getCurrent(this, new API.ObjectResponseHandler<Session>() {
            @Override
            public void onSuccess(Session current) {
                // A reply for a replaced manager is dropped.
                if (manager != sessionManager) {
                    return;
                }
                // A known user, or an anonymous one with no manager to restore from, is accepted
                // as is; an anonymous user with a real manager means the server forgot the user.
                if (!current.getUser().isAnonymous() || manager instanceof NullSessionManager) {
                    setSession(current);
                    return;
                }
                manager.restore(new SessionManager.Handler() {
                    @Override
                    public void onStart(SessionManager manager) {
                    }

                    @Override
                    public void onSuccess(SessionManager manager, Session session) {
                    }

                    @Override
                    public void onError(SessionManager manager, Throwable error) {
                        // Only an API error signs out, and only while this manager is still
                        // current; other failures keep the session.
                        if (error instanceof API.Exception && manager == sessionManager) {
                            signOut();
                        }
                    }
                });
            }

            // A failed check leaves the session as it is; lastValidation is already set, so the
            // next check waits the full interval.
            @Override
            public void onError(Throwable throwable) {
            }
        });
    }

    public void maybeValidateSession() {
        // For example, a check at 10:00 makes a call at 10:16 validate and a call at 10:14 do
        // nothing.
        if (System.currentTimeMillis() - lastValidation > VALIDATE_INTERVAL) {
            validateSession();
        }
    }

    /**
     * Runs the action now for a signed-in user; otherwise opens sign-in and runs it after the
     * next sign-in.
     */
    public void performAuthenticatedAction(PendingAction action) {
        if (!session.getUser().isAnonymous()) {
            action.performAction();
            return;
        }
        pendingAction = action;
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
        startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public PlayerService getPlayerService() {
        return PlayerService.getInstance();
    }

    public void startStation(Station station, StationStartContext stationStartContext) {
        startService(PlayerService.newStartIntent(this, station, stationStartContext, null));
    }

    public void stopPlayerService() {
        stopService(new Intent(this, PlayerService.class));
    }

    public SleepTimerManager getSleepTimer() {
        // Created on first use and kept for the application's life.
        if (sleepTimer == null) {
            sleepTimer = new SleepTimerManager(this);
        }
        return sleepTimer;
    }
}
