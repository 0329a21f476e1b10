// Stand-in for the Crashlytics crash reporting SDK (com.crashlytics.android), which no package
// registry serves. Only the members the app calls are written here; nothing is sent anywhere.
package com.crashlytics.android;

import android.content.Context;

/**
 * Keeps the crash reporting user id in memory once started.
 */
public final class Crashlytics {
    private static boolean started;
    private static String userIdentifier;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        started = true;
    }

    /**
     * Ignored before start.
     */
    public static synchronized void setUserIdentifier(String identifier) {
        if (started) {
            userIdentifier = identifier;
        }
    }

    /**
     * The user id crash reports would carry, for tests.
     */
    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }
}
