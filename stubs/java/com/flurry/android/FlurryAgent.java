// Stand-in for the Flurry analytics SDK (com.flurry.android), which no package registry serves.
// Only the members the app calls are written here; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

/**
 * Counts open usage sessions in memory.
 */
public final class FlurryAgent {
    private static int openSessionCount;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessionCount++;
    }

    /**
     * Ending with no session open does nothing.
     */
    public static synchronized void onEndSession(Context context) {
        if (openSessionCount > 0) {
            openSessionCount--;
        }
    }

    /**
     * Sessions started and not yet ended, for tests.
     */
    public static synchronized int getOpenSessionCount() {
        return openSessionCount;
    }
}
