// Stand-in for Google Play services (common): that SDK is not served by any public registry.
package com.google.android.gms.common.api;

/**
 * The outcome of an API call, delivered through a ResultCallback.
 */
public interface Result {
    Status getStatus();
}
