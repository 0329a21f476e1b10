/*
 * Shows a full-size grid of stations similar to one station passed in the arguments. The grid base
 * class gets its data from newDataSource, whose getObjects asks the station model for similar
 * stations and passes the success or the failure straight on to the base class handler.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedex.R;
import com.ixdedex.model.API;
import com.ixdedex.model.Station;

import java.util.List;

public class SimilarStationsFragment extends StationGridFragment {
    public static final String ARG_STATION = "station";

    private Context context;
    private Station station;

    public static SimilarStationsFragment newInstance(Station station) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATION, station);

        SimilarStationsFragment fragment = new SimilarStationsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The station comes from the newInstance arguments; getActivity is available here because
        // the fragment is already attached during onCreate.
        station = getArguments().getParcelable(ARG_STATION);
        context = new ContextWrapper(getActivity());
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_station_grid_full_size, container, false);
    }

    @Override
    protected DataSource<Station> newDataSource() {
        return new SimilarStationsDataSource(context, station);
    }

    /**
     * Static, so it holds only the context and the station, not the fragment.
     */
    private static class SimilarStationsDataSource implements DataSource<Station> {
        private Context context;
        private Station station;

        public SimilarStationsDataSource(Context context, Station station) {
            this.context = context;
            this.station = station;
        }

        @Override
        public void getObjects(final DataSourceHandler<Station> handler) {
            // Every getObjects call starts a new request; nothing is cached in this class.
            station.getSimilarStations(context, 5, new API.ListResponseHandler<Station>() {
                @Override
                public void onSuccess(List<Station> objects) {
                    handler.onSuccess(objects);
                }

                @Override
                public void onError(Throwable exception) {
                    handler.onError(exception);
                }
            });
        }
    }
}
