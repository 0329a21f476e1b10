// Stand-in for the MoPub ads SDK (com.mopub.mobileads), which no package registry serves.
// Only the members the app calls are written here; ads are not fetched from any network.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * In-memory full screen ad. load() reports loaded, show() reports shown and then dismissed, all
 * posted on the main looper to the listener. Nothing is fetched or displayed; destroy() stops all
 * reports.
 */
public class MoPubInterstitial {

    /**
     * Receives the interstitial's life cycle, always on the main thread.
     */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private static int shownCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private String keywords;
    private boolean ready;
    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Targeting keywords sent with the next load, "key:value" pairs separated by commas.
     */
    public void setKeywords(String keywords) {
        // Never sent anywhere here, unlike the real SDK's ad request.
        this.keywords = keywords;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                // Never fails here; the real SDK can report onInterstitialFailed.
                ready = true;
                if (listener != null) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    /**
     * Uses up the loaded ad: reports it shown, then dismissed. Does nothing unless ready.
     */
    public void show() {
        if (!isReady()) {
            return;
        }
        ready = false;
        shownCount++;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                }
            }
        });
        // Reported at once, not when the user closes the ad as with the real SDK.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }

    /**
     * How many interstitials have been shown in this process, for tests.
     */
    public static int getShownCount() {
        return shownCount;
    }
}
