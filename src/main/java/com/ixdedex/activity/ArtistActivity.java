/*
 * Shows the stations of a single artist. The artist comes in as a parcelable extra built by
 * newIntent, and after recreation it is read back from saved state. It sets the toolbar title and,
 * on first creation only, puts an ArtistStationsFragment into the station_list container. When
 * that fragment reports a tapped station, the activity starts it through the inherited
 * startStation with a start context that names the artist.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixdedex.R;
import com.ixdedex.fragment.ArtistStationsFragment;
import com.ixdedex.fragment.RetriableObjectListFragment;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Station;
import com.ixdedex.player.model.ArtistStationStartContext;

public class ArtistActivity extends PlayerButtonActivityBase implements RetriableObjectListFragment.OnClickListener<Station> {
    /**
     * Key used both for the launch intent extra and for the saved-state bundle, so both paths read
     * the artist the same way.
     */
    public static final String ARTIST = "com.ixdedex.artist";

    private Artist artist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFrameView(R.layout.activity_artist);

        // Saved state wins on recreation, and the intent is used on first launch; if neither
        // carries an artist, getName below fails on null.
        if (savedInstanceState != null) {
            artist = savedInstanceState.getParcelable(ARTIST);
        } else {
            artist = getIntent().getParcelableExtra(ARTIST);
        }

        getToolbar().setTitle(artist.getName());

        // Only on first creation: after recreation the fragment manager restores the existing list
        // fragment, and replacing it here would throw away its state.
        if (savedInstanceState == null) {
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            Fragment fragment = ArtistStationsFragment.newInstance(artist, true);
            transaction.replace(R.id.station_list, fragment);
            transaction.commit();
        }
    }

    public static Intent newIntent(Context context, Artist artist) {
        Intent intent = new Intent(context, ArtistActivity.class);
        intent.putExtra(ARTIST, artist);
        return intent;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARTIST, artist);
    }

    @Override
    public void onClick(Fragment fragment, Station station) {
        // The artist travels with the station start, so playback knows the station came from this
        // artist's page.
        ArtistStationStartContext startContext = new ArtistStationStartContext(artist);
        this.startStation(station, startContext);
    }
}
