// Stand-in for the MoPub ads SDK (com.mopub.mobileads), which no package registry serves.
// Only the members the app calls are written here; ads are not fetched from any network.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * In-memory banner ad slot. Loading marks it loaded; it shows no content.
 */
public class MoPubView extends FrameLayout {
    private String adUnitId;
    private String keywords;
    private boolean loaded;
    private boolean destroyed;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Targeting keywords sent with the next load, "key:value" pairs separated by commas.
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * @return the Activity this view's context is or wraps, or null if there is none
     */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Fetches nothing; the real view requests an ad for its unit and keywords.
     */
    public void loadAd() {
        loaded = !destroyed;
    }

    /**
     * Drops the current ad and loads a new one.
     */
    public void forceRefresh() {
        loaded = !destroyed;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    /**
     * The keywords of the last load, for tests.
     */
    public String getKeywords() {
        return keywords;
    }

    /**
     * Whether an ad is loaded, for tests.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
