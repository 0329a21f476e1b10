package com.ixdedex.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;

import com.ixdedex.R;
import com.ixdedex.util.Feature;
import com.ixdedex.util.Foreman;

import java.util.ArrayList;
import java.util.List;

/**
 * A worker for managing a Mopub ad view.
 * <p/>
 * <ul>
 * <li>Inflates the ad view stub found in the owning activity's layout</li>
 * <li>Responds to lifecycle events ultimately being passed to the ad view</li>
 * </ul>
 */
public class MoPubDisplayViewWorker implements Foreman.Worker {
    private static final String AD_SLOT_TAG = "ad-slot";

    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stubs are inflated only when display ads are enabled, so in other cases findAds finds
        // nothing and the lifecycle calls below do nothing.
        if (Feature.displayAdvertising()) {
            final List<ViewStub> viewStubList = findAdStubs();
            for (ViewStub viewStub : viewStubList) {
                final View inflatedView = viewStub.inflate();
                // The tag is how findAds locates the inflated view later, since the stub's id no
                // longer finds it once inflated.
                inflatedView.setTag(AD_SLOT_TAG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public void onSyncToolbarMenu(Menu toolbarMenu) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        final List<MoPubManagedView> ads = findAds();
        for (MoPubManagedView adView : ads) {
            adView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onPause() {
        final List<MoPubManagedView> ads = findAds();
        for (MoPubManagedView adView : ads) {
            adView.onPause();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        final List<MoPubManagedView> ads = findAds();
        for (MoPubManagedView adView : ads) {
            adView.destroy();
        }
    }

    /**
     * @return a possibly empty {@code List} of ad slots
     */
    private List<MoPubManagedView> findAds() {
        final List<MoPubManagedView> adViews = new ArrayList<MoPubManagedView>();

        // Pull the content view, it will hold the ad entries if they exist
        final View contentView = activity.findViewById(android.R.id.content);
        // The cast assumes the inflated stub layout is a MoPubManagedView. findViewWithTag returns
        // only the first match, so at most one ad is managed.
        final MoPubManagedView adView = (MoPubManagedView) contentView
                .findViewWithTag(AD_SLOT_TAG);
        if (adView != null) {
            adViews.add(adView);
        }

        return adViews;
    }

    /**
     * @return a possibly empty {@code List} of {@code ViewStub}
     * 
     * @see #findAds
     */
    private List<ViewStub> findAdStubs() {
        final List<ViewStub> views = new ArrayList<ViewStub>();

        // Look up the ad slot stub, if the layout has one
        final ViewStub adViewStub = (ViewStub) activity.findViewById(R.id.ad_slot_view_stub);
        if (adViewStub != null) {
            views.add(adViewStub);
        }

        return views;
    }
}
