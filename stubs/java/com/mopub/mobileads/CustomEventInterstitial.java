// Stand-in for the MoPub ads SDK (com.mopub.mobileads), which no package registry serves.
// Only the members the app calls or overrides are written here.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

/**
 * Base of an interstitial served by another ad network on MoPub's behalf. The subclass reports
 * back through the listener it is given on load.
 */
public abstract class CustomEventInterstitial {

    /**
     * Receives the custom interstitial's life cycle.
     */
    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onLeaveApplication();

        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
