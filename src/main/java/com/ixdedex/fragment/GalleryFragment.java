/*
 * Shows the stations of one Gallery in the inherited station grid. newInstance stores the gallery
 * as a Parcelable argument and onCreate reads it back. The data source asks the gallery for its
 * stations and relays the list or the error to the grid's handler unchanged. When the view is
 * destroyed, Client is asked to cancel requests for the activity.
 */
package com.ixdedex.fragment;

import android.os.Bundle;

import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Gallery;
import com.ixdedex.model.Station;

import java.util.List;

public class GalleryFragment extends StationGridFragment {

    private static final String TAG = GalleryFragment.class.getSimpleName();

    private static final String ARG_GALLERY = "gallery";

    private Gallery gallery;

    /**
     * Passing the gallery through arguments lets the framework recreate the fragment with the same
     * gallery.
     */
    public static GalleryFragment newInstance(final Gallery gallery) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_GALLERY, gallery);
        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryFragment() {}

    public Gallery getGallery() {
        return gallery;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance; the bare
        // constructor leaves getArguments null.
        gallery = getArguments().getParcelable(ARG_GALLERY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Client.cancelAllRequests(getActivity());
    }

    @Override
    protected DataSource<Station> newDataSource() {
        return new DataSource<Station>() {
            @Override
            public void getObjects(final DataSourceHandler<Station> handler) {
                // Each getObjects call starts a new fetch; this anonymous handler forwards results
                // the same way ListResponseDataSourceHandler does.
                gallery.getStations(getActivity(), new API.ListResponseHandler<Station>() {
                    @Override
                    public void onSuccess(final List<Station> newObjects) {
                        handler.onSuccess(newObjects);
                    }

                    @Override
                    public void onError(final Throwable exception) {
                        handler.onError(exception);
                    }
                });
            }
        };
    }

}
