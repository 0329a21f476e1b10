package com.ixdedex.ad;

import android.util.Pair;

import java.util.List;

/**
 * Mixin interface to allow consumers to provide configuration properties to 
 * Mopub.  Used by the {@code MoPubInterstitialWorker}.
 */
public interface MoPubConfigProvider {
    
    /**
     * Is Mopub enabled in an activity?
     */
    boolean displayMoPubAds();
    
    /**
     * Lists of keywords to use for the ad load request.   
     */
    List<Pair<String, String>> getMoPubKeywords();
    
}
