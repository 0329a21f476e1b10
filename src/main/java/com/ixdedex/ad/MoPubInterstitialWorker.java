/*
 * Adds MoPub interstitials to an activity as a Foreman worker. It preloads a session-level ad when
 * the activity is created. startStation then puts a station start behind an ad whenever ads are
 * on. The station waiting to play is kept in station and stationStartContext, which are also saved
 * across re-creation. maybeStartPendingStation plays it when the ad fails or is dismissed, or
 * straight away when no ad is ready. onAttach must run first, because the activity is needed for
 * resources and for launching the player.
 */
package com.ixdedex.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.model.Station;
import com.ixdedex.player.ChromeCastManager;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.service.PlayerService;
import com.ixdedex.util.Feature;
import com.ixdedex.util.Foreman;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts Mopub interstitial ad behavior into an existing activity.
 * 
 * <ul>
 * <li> Loading a session level ad on activity creation
 * <li> Loading a station level ad on playing a station
 * <li> Showing ad on station load
 * </ul>
 */
public class MoPubInterstitialWorker implements MoPubInterstitial.InterstitialAdListener, Foreman.Worker {

    private static final String LOG_TAG = MoPubInterstitialWorker.class.getSimpleName();
    private static final String ARG_STATION = "com.ixdedex.intersitial.station";
    private static final String ARG_STATION_START_CONTEXT = "com.ixdedex.intersitial.station-start-context";

    private Activity activity;
    
    private Station station;
    private StationStartContext stationStartContext;
    
    private MoPubInterstitial interstitial;
    
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session ad is loaded ahead of time, so a later station without its own ad can show
        // it at once.
        if (showAds()) {
            loadSessionAd();
        }

        // A restored pending station can still be started by a later ad callback on this instance.
        if (savedInstanceState != null) {
            station = savedInstanceState.getParcelable(ARG_STATION);
            stationStartContext = savedInstanceState.getParcelable(ARG_STATION_START_CONTEXT);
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The start context is saved only together with a station, so the two are restored as a
        // pair.
        if (station != null) {
            outState.putParcelable(ARG_STATION, station);
            outState.putParcelable(ARG_STATION_START_CONTEXT, stationStartContext);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // The activity reference is dropped on destroy, and any held interstitial is destroyed
        // too.
        activity = null;
        destroyInterstitial();
    }
    
    private boolean showAds() {
        // All three conditions must hold. If any is false, stations start with no ad at all.
        return Feature.interstitialAdvertising() 
                && MainApplication.getInstance().getSession().showAds()
                && !ChromeCastManager.isCasting();
    }
    
    private MoPubInterstitial newInterstitial() {
        final String adUnitId = activity.getString(R.string.ad_interstitial_unit_id);
        // Only one interstitial is held at a time, because this both replaces the field and
        // returns the new object. Its callbacks come back to this worker.
        interstitial = new MoPubInterstitial(activity, adUnitId);
        interstitial.setInterstitialAdListener(this);
        return interstitial;
    }
    
    private void loadSessionAd() {
        final List<Pair<String, String>> keywordList = new ArrayList<Pair<String, String>>();
        // Application keywords come first, then session keywords, in one comma-joined string.
        keywordList.addAll(MoPubKeywords.applicationKeywords(MainApplication.getInstance()));
        keywordList.addAll(MoPubKeywords.sessionKeywords());
            
        final String keywords = MoPubKeywords.buildKeywordString(keywordList);
        
        interstitial = newInterstitial();
        interstitial.setKeywords(keywords);
        interstitial.load();
    }
    
    private void loadStationAd(final Station station) {
        final List<Pair<String, String>> keywordList = new ArrayList<Pair<String, String>>();
        
        interstitial = newInterstitial();
        
        try {
            // Put the enclosing activity {@code MoPubConfigProvider} keywords first,
            // taking care to eliminate the 'station'
            final MoPubConfigProvider moPubConfigProvider = (MoPubConfigProvider)activity;
            for (Pair<String, String> keyword : moPubConfigProvider.getMoPubKeywords()) {
                // Any station key from the provider is dropped so the one added below is the only
                // one. For example, provider keywords [screen:recentstations, station:5] when
                // starting station 9 become "screen:recentstations,station:9".
                if (!MoPubKeywords.KEY_STATION_ID.equals(keyword.first)) {
                    keywordList.add(keyword);
                }
            }
        } catch (ClassCastException e) {
            // Suppress this exception since the interstitial could be attached to a 
            // non-config-provider activity
        }

        // Finally put in the station that we are loading this ad for
        keywordList.add(new Pair<String, String>(MoPubKeywords.KEY_STATION_ID, String.valueOf(station.getId())));

        final String keywords = MoPubKeywords.buildKeywordString(keywordList);

        interstitial.setKeywords(keywords);
        interstitial.load();
    }
    
    private void destroyInterstitial() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }
    
    public void startStation(Station station, StationStartContext stationStartContext) {
        final MainApplication app = MainApplication.getInstance();
        final PlayerService playerService = app.getPlayerService();
        if (playerService != null) {
            final Station activeStation = playerService.getStation();
            // Asking for the station that is already playing does nothing: no ad and no player
            // screen. Otherwise current playback is paused before any ad is shown.
            if (activeStation.equals(station)) {
                return;
            }
            playerService.pause();
        }

        // Check whether ads are to be shown at all.
        if (!showAds()) {
            doStartStation(station, stationStartContext);
        } else {
            // The station is recorded as pending before any branch can show an ad, so the ad
            // callbacks can start it.
            setPendingStation(station, stationStartContext);
            // A station with its own ad replaces the session ad with a station ad.
            // onInterstitialLoaded shows it once it is ready.
            if (station.hasInterstitialAd()) {
                destroyInterstitial();
                loadStationAd(station);
            } else if (interstitial != null && interstitial.isReady()) {
                // A ready session ad is shown, and its dismissal starts the pending station.
                interstitial.show();
            } else {
                // With no ad ready, the station starts immediately.
                maybeStartPendingStation();
            }
        }
    }
    
    private void doStartStation(Station station, StationStartContext stationStartContext) {
        final MainApplication app = MainApplication.getInstance();
        app.startStation(station, stationStartContext);
        // Playback is started before the player screen is opened from the attached activity.
        activity.startActivity(PlayerActivity.newIntent(app, station));
    }

    private void setPendingStation(Station station, StationStartContext stationStartContext) {
        this.station = station;
        this.stationStartContext = stationStartContext;
    }

    private void maybeStartPendingStation() {
        // Clearing the pending pair after starting stops a later callback from starting the same
        // station a second time.
        if (station != null) {
            doStartStation(station, stationStartContext);
            this.station = null;
            this.stationStartContext = null;
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // A loaded ad is shown only while a station is waiting. The preloaded session ad otherwise
        // stays ready until startStation needs it.
        if (station != null && interstitial.isReady()) {
            interstitial.show();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // A failed ad never blocks playback: the pending station starts anyway.
        maybeStartPendingStation();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        maybeStartPendingStation();
    }
}
