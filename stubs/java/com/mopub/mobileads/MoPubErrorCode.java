// Stand-in for the MoPub ads SDK (com.mopub.mobileads), which no package registry serves.
// Only the members the app calls are written here.
package com.mopub.mobileads;

/**
 * Reasons an ad failed to load or show.
 */
public enum MoPubErrorCode {
    NETWORK_NO_FILL
}
