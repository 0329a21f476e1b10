/*
 * A MoPub custom interstitial that defers the real ad. loadInterstitial records the context and
 * extras, stores the listener statically and reports success at once. showInterstitial then
 * launches MisaVoActivity, which fetches that listener through the static getter, and onInvalidate
 * clears it. showInterstitial depends on load having run first, since it uses the context and
 * extras saved there.
 */
package com.ixdedex.ad;

import android.content.Context;
import android.content.Intent;

import com.mopub.mobileads.CustomEventInterstitial;

import java.util.Map;

public class MisaVoEvent extends CustomEventInterstitial {

    private static final String LOG_TAG = MisaVoEvent.class.getSimpleName();

    private Context context;
    private Map<String, String> serverExtras;

    /*
     * Kept static so that the listener set in loadInterstitial can be retrieved
     * by MisaVoActivity.
     */
    private static CustomEventInterstitialListener customEventInterstitialListener;
    
    public MisaVoEvent() {
    }

    @Override
    public void loadInterstitial(final Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.context = context;
        this.serverExtras = serverExtras;
        
        // Since the field is static, only the most recent load's listener is kept, and it is
        // shared across all instances.
        MisaVoEvent.customEventInterstitialListener = customEventInterstitialListener;
        
        // Reports loaded right away; the real ad is only fetched when MisaVoActivity starts.
        customEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void showInterstitial() {
        final Intent intent = MisaVoActivity.newIntent(context, serverExtras);
        // The activity is started from the Context MoPub handed to loadInterstitial.
        context.startActivity(intent);
    }

    @Override
    public void onInvalidate() {
        // After this, a MisaVoActivity that starts finds no listener and finishes immediately.
        MisaVoEvent.customEventInterstitialListener = null;
    }
    
    public static CustomEventInterstitialListener getCustomEventInterstitialListener() {
        return customEventInterstitialListener;
    }
}
