/*
 * Base list fragment for artists. It renders rows with ArtistSearchAdapter. In onCreate it
 * installs a click listener that opens ArtistActivity with the tapped Artist passed as an extra.
 */
package com.ixdedex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

import com.ixdedex.activity.ArtistActivity;
import com.ixdedex.adapter.ArtistSearchAdapter;
import com.ixdedex.model.Artist;

public abstract class ArtistListFragment extends RetriableObjectListFragment<Artist> {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigateToArtistListener();
    }

    public void setNavigateToArtistListener() {
        setOnClickListener(new NavigateToArtistOnClickListener());
    }

    @Override
    protected ArrayAdapter<Artist> newArrayAdapter() {
        return new ArtistSearchAdapter(getActivity());
    }

    /**
     * Declared as an inner, non-static class so that it can call the enclosing fragment's
     * getActivity and startActivity.
     */
    private class NavigateToArtistOnClickListener implements OnClickListener<Artist> {

        @Override
        public void onClick(Fragment fragment, Artist artist) {
            // Navigate into the artist
            Intent intent = new Intent(getActivity(), ArtistActivity.class);
            intent.putExtra(ArtistActivity.ARTIST, artist);
            startActivity(intent);
        }
    }
}
