/*
 * Moves stored app data from format 1 to format 2. The format number lives in the "internal"
 * preferences and defaults to 1 when absent. If migration is needed, it tries one re-login from
 * old stored credentials: a saved Facebook token first, otherwise email or username with a
 * password. It then clears the old preference stores, records format 2, and calls the handler.
 * When a login is started, that finishing work happens in the login callback on both success and
 * error, so migrate itself returns before the handler fires.
 */
package com.ixdedex.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdedex.MainApplication;
import com.ixdedex.model.Client;
import com.ixdedex.model.Session;
import com.ixdedex.session.FacebookSessionManager;
import com.ixdedex.session.PasswordSessionManager;
import com.ixdedex.session.SessionManager;

public class DataUpgradeV1ToV2 {

    private static final String LOG_TAG = DataUpgradeV1ToV2.class.getSimpleName();

    public interface Handler {

        public void onMigrated();

    }

    /**
     * Wrapped once here and reused for every preferences lookup and for request cancellation in
     * destroy.
     */
    private Context context;

    public DataUpgradeV1ToV2(Context context) {
        this.context = new ContextWrapper(context);
    }

    /**
     * Missing key reads as 1, so a store that never recorded a format is treated as old and goes
     * through migration.
     */
    public int getDataFormat() {
        return internalUserPreferences().getInt("data-format", 1);
    }

    public boolean needsMigration() {
        return (getDataFormat() == 1);
    }

    /**
     * Every branch ends in finishMigration, either right away or from a login callback. The
     * handler is also called directly when the format is already 2.
     */
    public void migrate(final Handler handler) {
        if (!needsMigration()) {
            handler.onMigrated();
            return;
        }

        // An asynchronous upgrade finishes the migration from its own callback.
        if (upgradeFacebookSession(handler)) {
            return;
        }

        if (upgradePasswordSession(handler)) {
            return;
        }

        finishMigration(handler);
    }

    /**
     * Old stores are cleared before the format flag is written. The "internal" store is not among
     * those cleared, so the flag survives. commit writes synchronously, so a following
     * needsMigration sees 2. The clears use apply, which updates memory at once and writes to disk
     * later.
     */
    protected void finishMigration(Handler handler) {
        clearOldData();

        SharedPreferences internalPreferences = internalUserPreferences();
        SharedPreferences.Editor editor = internalPreferences.edit();
        editor.putInt("data-format", 2);
        editor.commit();

        handler.onMigrated();
    }

    /**
     * Needs a saved password. Email takes precedence over username when both exist. Returns true
     * only when a login was started, which tells migrate not to finish on its own.
     */
    private boolean upgradePasswordSession(final Handler handler) {
        SharedPreferences oldPreferences = ixdedexUserPreferences();
        String email = oldPreferences.getString("email", null);
        String username = oldPreferences.getString("username", null);
        String password = oldPreferences.getString("password", null);

        if ((email != null) && (password != null)) {
            PasswordSessionManager manager = new PasswordSessionManager();
            manager.login(email, password, null, new SessionManager.Handler() {

                @Override
                public void onStart(SessionManager manager) {
                    // nop
                }

                @Override
                public void onSuccess(SessionManager manager, Session newSession) {
                    finishMigration(handler);
                }

                @Override
                public void onError(SessionManager manager, Throwable e) {
                    finishMigration(handler);
                }

            });
            return true;
        } else if ((username != null) && (password != null)) {
            PasswordSessionManager manager = new PasswordSessionManager();
            manager.login(username, password, null, new SessionManager.Handler() {

                @Override
                public void onStart(SessionManager manager) {
                    // nop
                }

                @Override
                public void onSuccess(SessionManager manager, Session newSession) {
                    finishMigration(handler);
                }

                @Override
                public void onError(SessionManager manager, Throwable e) {
                    finishMigration(handler);
                }

            });
            return true;
        }
        return false;
    }

    /**
     * A stored token alone is enough to start a login. This runs before the password check, so a
     * user with both kinds of saved credentials gets only the Facebook login.
     */
    private boolean upgradeFacebookSession(final Handler handler) {
        SharedPreferences oldPreferences = facebookUserPreferences();
        String accessToken = oldPreferences.getString("access_token", null);

        if ((accessToken != null)) {
            FacebookSessionManager manager = new FacebookSessionManager();
            manager.login(accessToken, null, new SessionManager.Handler() {

                @Override
                public void onStart(SessionManager manager) {
                    // nop
                }

                @Override
                public void onSuccess(SessionManager manager, Session newSession) {
                    finishMigration(handler);
                }

                @Override
                public void onError(SessionManager manager, Throwable e) {
                    finishMigration(handler);
                }

            });
            return true;
        }
        return false;
    }

    private boolean upgradeGoogleSession(final Handler handler) {
        return false;
    }

    private void setSessionManager(SessionManager manager) {
        MainApplication application = MainApplication.getInstance();
        application.setSessionManager(manager);
    }

    private SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences ixdedexUserPreferences() {
        return context.getSharedPreferences("ixdedex_user", Context.MODE_PRIVATE);
    }

    private SharedPreferences facebookUserPreferences() {
        return context.getSharedPreferences("fb_user", Context.MODE_PRIVATE);
    }

    private SharedPreferences internalUserPreferences() {
        return context.getSharedPreferences("internal", Context.MODE_PRIVATE);
    }

    /**
     * Empties the old user store, the Facebook store and the app's default preferences; only the
     * "internal" store is kept.
     */
    private void clearOldData() {
        clearPreferences(ixdedexUserPreferences());
        clearPreferences(facebookUserPreferences());
        clearPreferences(defaultPreferences());
    }

    private void clearPreferences(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Cancels client requests associated with this object's context, such as a pending re-login.
     */
    public void destroy() {
        Client.cancelAllRequests(context);
    }

}
