/*
 * Hosts a full-screen VPAID video interstitial. It is launched with MoPub server extras and takes
 * the MoPub listener that MisaVoEvent stored statically. It builds the ad's init parameters from
 * string resources overlaid with those extras, then drives the ad view through its events.
 * AdLoaded starts playback, and AdStarted swaps the spinner for the video and reports the ad
 * shown. AdStopped or AdError reports dismissal or failure and finishes the activity, while a
 * click is reported without closing anything.
 */
package com.ixdedex.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.misavo.library.AdView;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.ixdedex.R;
import com.ixdedex.util.Feature;

import java.util.HashMap;
import java.util.Map;

public class MisaVoActivity extends Activity {
    /**
     * The extras are copied into a HashMap because putExtra needs a Serializable, and the Map
     * interface alone is not one.
     */
    public static Intent newIntent(Context context, Map<String, String> serverExtras) {
        final Intent intent = new Intent(context, MisaVoActivity.class);
        final HashMap<String, String> serverExtrasCopy = new HashMap<String, String>();
        serverExtrasCopy.putAll(serverExtras);
        intent.putExtra(ARG_SERVER_EXTRAS, serverExtrasCopy);
        return intent;
    }

    private static final String LOG_TAG = MisaVoActivity.class.getSimpleName(); 
    
    private static final String ARG_SERVER_EXTRAS = "server-extras";
    
    private CustomEventInterstitial.CustomEventInterstitialListener customEventInterstitialListener;
    private Map<String, String> serverExtras;
    private AdView adView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments
        final Intent intent = getIntent();
        // This unchecked cast gets back the HashMap that newIntent stored.
        serverExtras = (Map<String, String>)intent.getSerializableExtra(ARG_SERVER_EXTRAS);
        
        // Get the listener, we bail if we have none
        customEventInterstitialListener = MisaVoEvent.getCustomEventInterstitialListener();
        // The listener is null if MisaVoEvent.onInvalidate has cleared it or loadInterstitial
        // never ran. With no one to report to, the activity closes before inflating any layout.
        if (customEventInterstitialListener == null) {
            finish();
            return;
        }
        
        // Manage the view
        setContentView(R.layout.activity_live_rail);
        progressView = findViewById(R.id.progress);
        adView = (AdView)findViewById(R.id.video);
        if (Feature.adDevMode()) {
            adView.setDebug(true);
        }
        
        // Create the adView
        //
        // We merge the config params set in the strings resources with Mopub's 
        // server extras. 
        final Map<String, String> initAdParams = new HashMap<String, String>();
        // Resource defaults are put first, so a server extra with the same key overwrites them.
        // For example, an LR_PUBLISHER_ID in the extras replaces the resource value.
        initAdParams.put("LR_PUBLISHER_ID", getString(R.string.live_rail_publisher_id));
        initAdParams.put("LR_LAYOUT_SKIN_MESSAGE", getString(R.string.live_rail_message));
        for (Map.Entry<String, String> e : serverExtras.entrySet()) {
            initAdParams.put(e.getKey(), e.getValue());
        }
        // All five listeners are registered before initAd, so they are in place when the ad starts
        // reporting events.
        adView.addEventListener("AdLoaded", onAdLoaded);
        adView.addEventListener("AdStarted", onAdStarted); 
        adView.addEventListener("AdError", onAdError);
        adView.addEventListener("AdClickThru", onAdClicked);
        adView.addEventListener("AdStopped", onAdStopped);
        adView.initAd(initAdParams);
        
        // The spinner stays visible and the ad view hidden until AdStarted swaps them.
        progressView.setVisibility(View.VISIBLE);
        adView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Because back is ignored, once the ad is set up the activity only closes through AdStopped or
     * AdError.
     */
    @Override
    public void onBackPressed() {
        // swallow backs
    }

    /**
     * Playback starts as soon as the ad reports it has loaded, with no user action.
     */
    public VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            adView.startAd();
        }
    };

    /**
     * These listener fields are built when the activity object is constructed. They use adView,
     * progressView and the MoPub listener, all of which onCreate assigns before any ad event can
     * arrive.
     */
    protected final VPAIDEventListener onAdStarted = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            // Set the background black while the ad is playing
            final Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.black)));

            // Show the ad view, hide the progress view
            progressView.setVisibility(View.INVISIBLE);
            adView.setVisibility(View.VISIBLE);

            // MoPub learns the ad was shown only once playback has actually begun, not when the ad
            // loaded.
            customEventInterstitialListener.onInterstitialShown();
        }
    };
    
    protected final VPAIDEventListener onAdStopped = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            // Dismissal is reported before finishing, so MoPub's listener sees it while the
            // activity still exists.
            customEventInterstitialListener.onInterstitialDismissed();
            finish();
        }
    };

    protected final VPAIDEventListener onAdError = new VPAIDEventListener() {
        @Override
        public void onEvent(VPAIDEvent event) {
            // Every VPAID error is reported to MoPub as NETWORK_NO_FILL, whatever the event
            // carried.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            finish();
        }
    };
    
    public VPAIDEventListener onAdClicked = new VPAIDEventListener() {

        @Override
        public void onEvent(VPAIDEvent event) {
            // A click-through is reported both as a click and as leaving the application. The
            // activity itself stays open.
            customEventInterstitialListener.onInterstitialClicked();
            customEventInterstitialListener.onLeaveApplication();
        }
    };
}
