/*
 * Shows the stations the signed-in user has played recently by hosting UserRecentStationsFragment
 * in the content frame. A station tapped in that list is started through the base class. The
 * activity also adds its own screen keyword to the ad keywords the base class builds.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;

import com.ixdedex.MainApplication;
import com.ixdedex.ad.MoPubKeywords;
import com.ixdedex.fragment.RetriableObjectListFragment;
import com.ixdedex.fragment.UserRecentStationsFragment;
import com.ixdedex.model.Session;
import com.ixdedex.model.Station;
import com.ixdedex.model.User;
import com.ixdedex.player.model.UserRecentStationStartContext;

import java.util.List;

/**
 * Activity to show all the stations that a user has listened to recently.
 */
public class UserRecentStationsActivity extends PlayerButtonActivityBase
        implements RetriableObjectListFragment.OnClickListener<Station> {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation. On re-creation the fragment manager
        // restores the one already committed, and replacing it would throw away its restored
        // state.
        if (savedInstanceState == null) {
            final FragmentManager supportFragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            final int id = getContentFrameViewId();

            final MainApplication mainApplication = MainApplication.getInstance();
            final Session session = mainApplication.getSession();
            // The user comes from the application's current session, not from the intent, which is
            // why newIntent carries no extras.
            final User user = session.getUser();

            final Fragment fragment = UserRecentStationsFragment.newInstance(user);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(id, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onClick(Fragment target, Station station) {

        // Start new station
        final UserRecentStationStartContext stationStartContext =
            new UserRecentStationStartContext();

        // Delegates to the inherited startStation, passing a start context that marks this start
        // as coming from the recent-stations list.
        startStation(station, stationStartContext);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, UserRecentStationsActivity.class);
    }

    @Override
    public List<Pair<String, String>> getMoPubKeywords() {
        // Appends to the list the base class returns, so that list must be modifiable. The result
        // is the base entries followed by the pair screen:recentstations.
        final List<Pair<String, String>> keywords = super.getMoPubKeywords();
        keywords.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, "recentstations"));
        return keywords;
    }
}
