/*
 * Signs in with a Google access token. The server login comes first, then the current session is
 * fetched. Only when both succeed is the token stored, the app signed in and the handler given the
 * session. restore replays login with the stored token; reset only clears this manager's
 * preferences.
 */
package com.ixdedex.session;

import android.content.SharedPreferences;

import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.model.User;

public class GooglePlusSessionManager extends SessionManager {

    public static final String NAME = "google-plus";
    private static String LOG_TAG = GooglePlusSessionManager.class.getSimpleName();
    private static String PREFERENCE_ACCESS_TOKEN = "access-token";

    public String getName() {
        return NAME;
    }

    /**
     * Overwrites any earlier token in this manager's preferences; apply commits it asynchronously.
     */
    protected void save(String accessToken) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_ACCESS_TOKEN, accessToken);
        editor.apply();
    }

    @Override
    public void validate() {
    }

    @Override
    public void restore(final Handler handler) {
        SharedPreferences preferences = getPreferences();
        // Null if nothing was stored, and passed on to login as it is, with no terms version.
        final String accessToken = preferences.getString(PREFERENCE_ACCESS_TOKEN, null);
        login(accessToken, null, handler);
    }

    @Override
    public void reset() {
        super.reset();
    }

    public void login(final String accessToken, final String clientTosVersion, final Handler handler) {
        final GooglePlusSessionManager sessionManager = this;
        // Reported before the request goes out. A failure at either step reaches onError and
        // stores nothing.
        handler.onStart(sessionManager);
        User.loginWithGoogle(context, accessToken, clientTosVersion, new API.ObjectResponseHandler<User>() {
            @Override
            public void onSuccess(User user) {
                Session.getCurrent(sessionManager.context, new API.ObjectResponseHandler<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        sessionManager.save(accessToken);
                        GooglePlusSessionManager.this.application.signIn(session, sessionManager);
                        handler.onSuccess(sessionManager, session);
                    }

                    @Override
                    public void onError(Throwable error) {
                        handler.onError(sessionManager, error);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                handler.onError(sessionManager, error);
            }
        });
    }
}
