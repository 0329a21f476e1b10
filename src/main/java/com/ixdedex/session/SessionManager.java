/*
 * Base for the sign-in methods: each subclass names itself, and that name selects its private
 * preferences file, so credentials stored by different methods never mix. Subclasses report
 * progress through Handler.
 */
package com.ixdedex.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.ixdedex.MainApplication;
import com.ixdedex.model.Session;

public abstract class SessionManager {

    /**
     * Read when the manager is constructed, so the application instance must exist before any
     * session manager is made.
     */
    protected MainApplication application = MainApplication.getInstance();
    protected Context context = new ContextWrapper(application.getApplicationContext());

    public abstract void validate();

    public abstract void restore(Handler handler);

    public abstract String getName();

    protected SharedPreferences getPreferences() {
        // For example, the password manager uses the file "session-password".
        return application.getSharedPreferences("session-" + getName(), Context.MODE_PRIVATE);
    }

    public void reset() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Clears every key, but only in this manager's file.
        editor.clear();
        editor.apply();
    }

    public interface Handler {
        public void onStart(SessionManager manager);

        public void onSuccess(SessionManager manager, Session session);

        public void onError(SessionManager manager, Throwable error);
    }

}
