// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
