/*
 * Stands for having no sign-in: restore succeeds at once with a default session, with no onStart,
 * network call or stored data.
 */
package com.ixdedex.session;

import com.ixdedex.model.Session;

public class NullSessionManager extends SessionManager {

    public static final String NAME = "null";

    @Override
    public void validate() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void restore(Handler handler) {
        handler.onSuccess(this, Session.newDefault());
    }
}
