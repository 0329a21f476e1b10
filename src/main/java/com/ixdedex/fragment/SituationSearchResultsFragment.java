/*
 * Searches situations for a text query and lists the results. The query travels in the arguments
 * under the literal key "query"; the data source sends it to TargetedSituation.search and hands
 * the results or the error to the list base class. Requests started with this fragment's context
 * are cancelled when its view is destroyed.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.ixdedex.adapter.SituationSearchResultListAdapter;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.SituationSearchResult;
import com.ixdedex.model.TargetedSituation;

import java.util.List;

public class SituationSearchResultsFragment extends RetriableObjectListFragment<SituationSearchResult> {

    private Context context;

    private String query;

    public static SituationSearchResultsFragment newInstance(String query) {
        SituationSearchResultsFragment fragment = new SituationSearchResultsFragment();

        Bundle args = new Bundle();
        // The same literal key is read back in onCreate, so the two must match.
        args.putString("query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        query = getArguments().getString("query");
        context = new ContextWrapper(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Uses the same context wrapper that newDataSource gives to the search.
        Client.cancelAllRequests(context);
    }

    @Override
    protected DataSource<SituationSearchResult> newDataSource() {
        return new SituationSearchDataSource(context, query);
    }

    @Override
    protected ArrayAdapter<SituationSearchResult> newArrayAdapter() {
        return new SituationSearchResultListAdapter(context);
    }

    private static class SituationSearchDataSource implements DataSource<SituationSearchResult> {

        private Context context;

        private String query;

        public SituationSearchDataSource(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        public void getObjects(final DataSourceHandler<SituationSearchResult> handler) {
            // A missing query fails at once with an API.Exception and makes no request, so the
            // handler's error path runs instead.
            if (query == null) {
                handler.onError(new API.Exception("No search term was provided"));
                return;
            }
            TargetedSituation.search(context, query, false, 10, new API.ListResponseHandler<SituationSearchResult>() {
                @Override
                public void onSuccess(List<SituationSearchResult> situationObjects) {
                    handler.onSuccess(situationObjects);
                }

                @Override
                public void onError(Throwable throwable) {
                    handler.onError(throwable);
                }
            });
        }
    }
}
