/*
 * Shows a MoPub banner whose ad unit id may come from an XML attribute and which attaches
 * targeting keywords before every load or refresh. The host must call onResume and onPause.
 * onResume decides whether ads show at all. When they do, it loads an ad and registers a receiver
 * for player and situation-impression events. Each event then posts either a plain load or a
 * forced refresh. Keywords and the display decision come from the hosting activity when it
 * implements MoPubConfigProvider.
 */
package com.ixdedex.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.mopub.mobileads.MoPubView;
import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.model.TargetedSituation;

import java.util.List;

public class MoPubManagedView extends MoPubView {
    private final static String LOG_TAG = MoPubManagedView.class.getSimpleName();
    private Context context;
    /**
     * Created once in the constructor and reused across every resume/pause cycle, so the same
     * instance is registered and unregistered.
     */
    private BroadcastReceiver receiver;
    /**
     * Set only when onResume registered the receiver, so onPause unregisters only in that case.
     */
    private boolean registeredReceiver;

    public MoPubManagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MoPubManagedView);
            // When the attribute is absent, the ad unit id is left as the superclass set it.
            String adUnitId = typedArray.getString(R.styleable.MoPubManagedView_adUnitId);
            if(adUnitId != null) {
                this.setAdUnitId(adUnitId);
            }
            typedArray.recycle();
        }
        this.context = context;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // force reload if we've encountered a situation broadcast with a display ad in it.
                String action = intent.getAction();
                boolean forceRefresh = false;
                if (Event.TARGETED_SITUATION_LIST_IMPRESSION.equals(action) ||
                        Event.TARGETED_SITUATION_STATION_LIST_IMPRESSION.equals(action)) {
                    // we need to force refresh when the situation has a display ad.
                    List<TargetedSituation> addressedSituations =
                            intent.getParcelableArrayListExtra(Event.ARG_PARENT_SITUATION_LIST);
                    // One situation with a display ad is enough to set the flag, and nothing
                    // resets it within this call. Player events skip this block and lead to a
                    // plain loadAd.
                    for (TargetedSituation situation: addressedSituations) {
                        if (situation.getAdvertising() != null && situation.getAdvertising().getDisplayAd()) {
                            forceRefresh = true;
                        }
                    }
                }
                // Copied into a final local so the anonymous Runnable below can capture it.
                final boolean doForceRefresh = forceRefresh;

                // The Handler binds to the looper of the thread running onReceive, so the reload
                // runs after onReceive has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        // force refresh or just load the ad.
                        if (doForceRefresh) {
                            MoPubManagedView.this.forceRefresh();
                        } else {
                            MoPubManagedView.this.loadAd();
                        }
                    }
                });
            }
        };
        registeredReceiver = false;
    }

    public MoPubManagedView(Context context) {
        this(context, null);
    }

    /**
     * The session flag must be true first. Then an activity that implements MoPubConfigProvider
     * can still turn ads off. For any other activity the cast fails and the session value stands.
     */
    private boolean showAds() {
        boolean displayAds = MainApplication.getInstance().getSession().showAds();
        if (displayAds) {
            try {
                MoPubConfigProvider configProvider = (MoPubConfigProvider) getActivity();
                displayAds = configProvider.displayMoPubAds();
            } catch (ClassCastException cce) {
                // pass
            }
        }
        return displayAds;
    }

    public void onResume() {
        // When hidden, the flag is cleared so the following onPause skips unregistering.
        if(!showAds()) {
            setVisibility(View.GONE);
            registeredReceiver = false;
        } else {
            setVisibility(View.VISIBLE);
            loadAd();
            Event.registerReceiver(receiver,
                    Event.PLAYER_SONG_START,
                    Event.PLAYER_SONG_PLAY,
                    Event.PLAYER_SONG_PAUSE,
                    Event.TARGETED_SITUATION_LIST_IMPRESSION,
                    Event.TARGETED_SITUATION_STATION_LIST_IMPRESSION
            );
            registeredReceiver = true;
        }
    }

    public void onPause() {
        if (registeredReceiver) {
            Event.unregisterReceiver(receiver);
        }
    }

    /**
     * Builds comma-joined "key:value" terms. For example, the pairs (age, 30) and (genre, rock)
     * give "age:30,genre:rock". It returns "" when the activity isn't a MoPubConfigProvider, and
     * an empty list also yields "".
     */
    private String constructKeywordString() {
        List<Pair<String, String>> keywords;
        try {
            MoPubConfigProvider configProvider = (MoPubConfigProvider) getActivity();
            keywords = configProvider.getMoPubKeywords();
        } catch (ClassCastException cce) {
            return "";
        }

        StringBuilder keywordsBuilder = new StringBuilder();
        for (Pair<String, String> keywordPair: keywords) {
            String keywordTerm = String.format("%s:%s,", keywordPair.first, keywordPair.second);
            keywordsBuilder.append(keywordTerm);
        }
        // remove trailing comma
        if(keywordsBuilder.length() > 0) {
            // Guarded because with no terms appended, deleteCharAt(-1) would throw.
            keywordsBuilder.deleteCharAt(keywordsBuilder.length() - 1);
        }
        return keywordsBuilder.toString();
    }

    /**
     * Keywords are rebuilt on every load, so changes in the activity's keywords reach the next
     * request.
     */
    @Override
    public void loadAd() {
        // compute keywords
        String keywords = constructKeywordString();

        // add keywords to the view & load the ad
        this.setKeywords(keywords);
        super.loadAd();
    }

    /**
     * Keywords are rebuilt the same way before a forced refresh, which the receiver uses for
     * situations carrying a display ad.
     */
    @Override
    public void forceRefresh() {
        // compute keywords
        String keywords = constructKeywordString();

        // add keywords to the view & refresh the ad
        this.setKeywords(keywords);
        super.forceRefresh();
    }
}
