/*
 * Signs in with email and password, and creates accounts. A login posts the credentials and
 * fetches the current session, then stores the email, signs the app in and reports the session.
 * Sign-up creates the user and then runs the same login. The handler gets a single onStart per
 * login or sign-up, followed by onSuccess or onError.
 */
package com.ixdedex.session;

import android.content.SharedPreferences;

import com.ixdedex.model.API;
import com.ixdedex.model.Session;
import com.ixdedex.model.User;

public class PasswordSessionManager extends SessionManager {

    private static final String TAG = PasswordSessionManager.class.getSimpleName();
    public static final String NAME = "password";
    private static final String PREFERENCE_EMAIL = "email";
    private static final String PREFERENCE_PASSWORD = "password";

    public String getName() {
        return NAME;
    }

    @Override
    public void validate() {
    }

    @Override
    public void restore(final Handler handler) {
        SharedPreferences preferences = getPreferences();
        final String email = preferences.getString(PREFERENCE_EMAIL, null);
        final String password = preferences.getString(PREFERENCE_PASSWORD, null);
        // After a successful login only the email is stored, because save removes the password
        // key, so the password read here is null unless something else stored one.
        login(email, password, null, handler);
    }

    protected void save(String email) {
        SharedPreferences preferences = getPreferences();
        // Keeps the email for later and deletes any stored password in the same edit.
        preferences.edit().putString(PREFERENCE_EMAIL, email).remove(PREFERENCE_PASSWORD).apply();
    }

    public void login(final String email, final String password, final String clientTosVersion, final Handler handler) {
        handler.onStart(this);
        // requestLogin is split out so that sign-up can reuse it without a second onStart.
        requestLogin(email, password, clientTosVersion, handler);
    }

    private void requestLogin(final String email, final String password, final String clientTosVersion, final Handler handler) {
        User.loginWithPassword(context, email, password, clientTosVersion, new API.ObjectResponseHandler<User>() {
            @Override
            public void onSuccess(User user) {
                Session.getCurrent(PasswordSessionManager.this.context, new API.ObjectResponseHandler<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        // Saving waits until both the login and the session fetch succeed.
                        save(email);
                        PasswordSessionManager.this.application.signIn(session, PasswordSessionManager.this);
                        handler.onSuccess(PasswordSessionManager.this, session);
                    }

                    @Override
                    public void onError(Throwable error) {
                        handler.onError(PasswordSessionManager.this, error);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                handler.onError(PasswordSessionManager.this, error);
            }
        });
    }

    public void signUp(final String username, final String email, final String password, final int year, final String clientTosVersion, final Handler handler) {
        handler.onStart(this);
        User.newUser(context, username, email, password, year, clientTosVersion, new API.ObjectResponseHandler<User>() {
            @Override
            public void onSuccess(User user) {
                // The new account is signed in at once with the same credentials and terms
                // version; a failure there reaches the handler through onError.
                requestLogin(email, password, clientTosVersion, handler);
            }

            @Override
            public void onError(Throwable error) {
                handler.onError(PasswordSessionManager.this, error);
            }
        });
    }

}
