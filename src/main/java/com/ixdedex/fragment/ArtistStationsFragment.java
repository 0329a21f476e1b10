/*
 * Shows the stations for one artist in a grid. newInstance puts the Artist parcelable into the
 * arguments. onCreate reads it back and wraps the activity in a ContextWrapper. newDataSource
 * hands both to a static data source, which forwards the result or error from artist.getStations
 * to the grid's handler unchanged.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.ixdedex.model.API;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Station;

import java.util.List;

public class ArtistStationsFragment extends StationGridFragment {
    private Context context;
    private Artist artist;

    /**
     * Create a new instance of {@link ArtistStationsFragment}.
     */
    public static ArtistStationsFragment newInstance(Artist artist) {
        return newInstance(artist, false);
    }

    /**
     * Create a new instance of {@link ArtistStationsFragment}.
     */
    public static ArtistStationsFragment newInstance(Artist artist, boolean expand) {
        Bundle args = new Bundle();
        // The key "artist" must match the one read back in onCreate.
        args.putParcelable("artist", artist);

        ArtistStationsFragment artistStationsFragment = new ArtistStationsFragment();
        artistStationsFragment.setArguments(args);

        return artistStationsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        artist = getArguments().getParcelable("artist");

        // Both fields are captured by newDataSource, so they are set here.
        context = new ContextWrapper(getActivity());
    }

    @Override
    protected DataSource<Station> newDataSource() {
        return new ArtistStationsDataSource(context, artist);
    }

    /**
     * A static nested class holds no reference to the fragment, only the context and artist passed
     * in.
     */
    private static class ArtistStationsDataSource implements DataSource<Station> {

        private Context context;
        private Artist artist;

        public ArtistStationsDataSource(Context context, Artist artist) {
            this.context = context;
            this.artist = artist;
        }

        @Override
        public void getObjects(final DataSourceHandler<Station> handler) {
            // We load up the first 10 stations associated with the artist
            artist.getStations(context, 10, new API.ListResponseHandler<Station>() {

                @Override
                public void onSuccess(List<Station> stations) {
                    // The station list goes to the handler as received, with no filtering.
                    handler.onSuccess(stations);
                }

                @Override
                public void onError(Throwable exception) {
                    handler.onError(exception);
                }
            });
        }

    }
}
