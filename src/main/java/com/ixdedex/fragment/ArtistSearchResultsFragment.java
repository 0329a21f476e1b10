/*
 * Lists artists matching a search query. newInstance stores the query in the arguments bundle.
 * onCreate reads it back and wraps the activity in a ContextWrapper. That one wrapper serves both
 * as the request context for the search and as the argument to Client.cancelAllRequests in
 * onDestroyView. The query is saved as a recent suggestion only when the search returns at least
 * one artist.
 */
package com.ixdedex.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.ixdedex.model.API;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Client;
import com.ixdedex.util.SearchRecentSuggestionsProvider;

import java.util.List;

public class ArtistSearchResultsFragment extends ArtistListFragment {
    private Context context;
    private String query;

    /**
     * Create a new instance of {@link ArtistSearchResultsFragment}.
     */
    public static ArtistSearchResultsFragment newInstance(String query) {
        ArtistSearchResultsFragment artistSearchResultsFragment = new ArtistSearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(SearchManager.QUERY, query);
        artistSearchResultsFragment.setArguments(args);
        return artistSearchResultsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        query = getArguments().getString(SearchManager.QUERY);
        // The data source built in newDataSource captures this context and the query, so both
        // fields must be set here first.
        context = new ContextWrapper(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Client.cancelAllRequests(context);
    }

    @Override
    protected DataSource<Artist> newDataSource() {
        return new ArtistSearchDataSource(context, query);
    }

    private static class ArtistSearchDataSource implements DataSource<Artist> {

        private Context context;
        private String query;

        public ArtistSearchDataSource(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        public void getObjects(final DataSourceHandler<Artist> handler) {
            // A missing query is reported through the handler's error path, and no request is
            // sent.
            if (query == null) {
                handler.onError(new API.Exception("No search term was provided"));
                return;
            }

            // Requests a count of 10 artists.
            Artist.search(context, query, false, 10, new API.ListResponseHandler<Artist>() {

                @Override
                public void onSuccess(List<Artist> artists) {
                    handler.onSuccess(artists);
                    // The handler is notified first. An empty result leaves the recent-suggestions
                    // list unchanged.
                    if (artists.size() > 0) {
                        SearchRecentSuggestionsProvider.saveRecentQuery(context, query);
                    }
                }

                @Override
                public void onError(Throwable exception) {
                    handler.onError(exception);
                }
            });
        }

    }
}
