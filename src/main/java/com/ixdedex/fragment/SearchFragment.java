/*
 * Runs an artist search and a station search for one query and shows both result lists once both
 * have finished. doLoad starts the two requests; each callback records its own State and list and
 * then calls maybeUpdateUI, which does nothing while either search is WORKING and then shows
 * either the content or the error state. Fetched lists are kept in the saved instance state, so a
 * recreated fragment, or a later doLoad, reuses them and skips the request for that half. Clicking
 * an artist opens its page, and clicking a station asks the drawer activity to play it, with the
 * query carried in the start context.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ixdedex.R;
import com.ixdedex.activity.ArtistActivity;
import com.ixdedex.activity.DrawerActivityBase;
import com.ixdedex.adapter.ArtistSearchAdapter;
import com.ixdedex.adapter.StationSearchAdapter;
import com.ixdedex.model.API;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Client;
import com.ixdedex.model.Station;
import com.ixdedex.player.model.SearchStationStartContext;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.util.SearchRecentSuggestionsProvider;
import com.ixdedex.view.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends RetriableFragment {
    private static final String ARG_ARTIST_LIST = "artist-list";
    private static final String ARG_STATION_LIST = "station-list";
    private static final String ARG_QUERY = "query";

    private Context context;
    private DrawerActivityBase activity;

    private String query;
    /**
     * Progress of each search, set by loadArtist, loadStation and their callbacks and read only by
     * maybeUpdateUI.
     */
    private State artistState;
    private State stationState;

    /**
     * Null until the matching search succeeds or is restored; a non-null list is what marks that
     * half as finished, so it is not requested again.
     */
    private ArrayList<Artist> artistList;
    private ArrayList<Station> stationList;

    private View results;
    private View artistResults;
    private View stationResults;
    private View noResults;

    public static SearchFragment newInstance(String query) {
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /*==============================================================================================
     *========================================= LIFECYCLE ==========================================
     *============================================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The query comes only from the arguments set in newInstance; it is not put in the saved
        // state because the arguments survive recreation.
        query = getArguments().getString(ARG_QUERY);

        // A restored list can be null if the fragment was saved before that search finished;
        // loadArtist or loadStation then requests it again.
        if (savedInstanceState != null) {
            artistList = savedInstanceState.getParcelableArrayList(ARG_ARTIST_LIST);
            stationList = savedInstanceState.getParcelableArrayList(ARG_STATION_LIST);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The drawer activity is needed later for startStation and for starting
            // ArtistActivity, so a host of the wrong type fails here at attach time rather than on
            // the first click.
            this.activity = (DrawerActivityBase) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(String.format("%s must be attached to an activity that " +
                    "inherits from %s", SearchFragment.class.getSimpleName(),
                    DrawerActivityBase.class.getSimpleName()));
        }

        // This one wrapper object is passed to every search request here and to
        // Client.cancelAllRequests in onDestroyView.
        context = new ContextWrapper(activity);
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        results = rootView.findViewById(R.id.results);
        artistResults = rootView.findViewById(R.id.artist_results);
        stationResults = rootView.findViewById(R.id.station_results);
        noResults = rootView.findViewById(R.id.no_results);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(ARG_ARTIST_LIST, artistList);
        outState.putParcelableArrayList(ARG_STATION_LIST, stationList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels with the same context the searches were started with; their callbacks lead to
        // setupContentUI, which works on getView().
        Client.cancelAllRequests(context);
    }

    /*==============================================================================================
     *======================================== LOAD CONTENT ========================================
     *============================================================================================*/

    @Override
    protected void doLoad() {
        loadArtist();
        loadStation();

        // When both lists were already present, both states are DONE here and the content shows at
        // once; otherwise at least one state is WORKING, this call does nothing and the callbacks
        // update the display.
        maybeUpdateUI();
    }

    private void loadArtist() {
        // WORKING is set first so a state left at ERROR by an earlier attempt is cleared before
        // this attempt decides anything.
        artistState = State.WORKING;

        if (artistList != null) {
            artistState = State.DONE;
        } else {
            // On success the results are copied into a new ArrayList, the type that
            // onSaveInstanceState stores in the Bundle.
            Artist.search(context, query, false, 3, new API.ListResponseHandler<Artist>() {
                @Override
                public void onSuccess(List<Artist> objects) {
                    artistState = State.DONE;
                    artistList = new ArrayList<>();
                    artistList.addAll(objects);

                    // The query goes to recent suggestions only when a search found something;
                    // each search makes this call on its own, so a query matching both artists and
                    // stations triggers it twice.
                    if (objects.size() > 0) {
                        SearchRecentSuggestionsProvider.saveRecentQuery(activity, query);
                    }

                    maybeUpdateUI();
                }

                @Override
                public void onError(Throwable exception) {
                    // The list stays null on error, so the next doLoad requests artists again
                    // while a station list that did arrive is reused.
                    artistState = State.ERROR;
                    maybeUpdateUI();
                }
            });
        }
    }

    private void loadStation() {
        stationState = State.WORKING;

        if (stationList != null) {
            stationState = State.DONE;
        } else {
            // Mirrors loadArtist with its own state and list; the two requests run independently
            // and either may finish first.
            Station.search(context, query, false, 10, new API.ListResponseHandler<Station>() {
                @Override
                public void onSuccess(List<Station> objects) {
                    stationState = State.DONE;
                    stationList = new ArrayList<>();
                    stationList.addAll(objects);

                    if (objects.size() > 0) {
                        SearchRecentSuggestionsProvider.saveRecentQuery(getActivity(), query);
                    }

                    maybeUpdateUI();
                }

                @Override
                public void onError(Throwable exception) {
                    stationState = State.ERROR;
                    maybeUpdateUI();
                }
            });
        }
    }

    /**
     * Success needs both DONE. Once neither is WORKING and they did not both succeed, the error
     * state shows, so a retry is offered when either search fails.
     */
    private void maybeUpdateUI() {
        // Example: artist DONE and station WORKING matches neither branch and nothing changes;
        // when the station search then ends in ERROR, neither is WORKING and the error branch
        // runs.
        if (artistState == State.DONE && stationState == State.DONE) {
            setupContentUI();
            setStateLoadSuccess();
        } else if (artistState != State.WORKING && stationState != State.WORKING) {
            setStateLoadError();
        }
    }

    private void setupContentUI() {
        // Reached only when both states are DONE, so both lists are non-null here.
        View rootView = getView();

        // Artists
        ExpandableListView artistListView = (ExpandableListView) rootView
                .findViewById(R.id.artist_list);
        // Artist rows build an ArtistActivity intent with the application context and start it
        // from the host activity.
        artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Artist artist = (Artist) parent.getItemAtPosition(position);
                Intent intent = ArtistActivity
                        .newIntent(getActivity().getApplicationContext(), artist);
                activity.startActivity(intent);
            }
        });

        // A new adapter is built on every call, so running this again after a later load sets
        // fresh rows instead of adding to old ones.
        ArrayAdapter<Artist> artistAdapter = new ArtistSearchAdapter(activity);
        artistAdapter.addAll(artistList);

        artistListView.setAdapter(artistAdapter);
        artistListView.setExpand(true);

        // Stations
        ExpandableListView stationListView = (ExpandableListView) rootView
                .findViewById(R.id.station_list);
        stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Station station = (Station) parent.getItemAtPosition(position);
                // The start context carries this search's query into startStation along with the
                // clicked station.
                StationStartContext stationStartContext = new SearchStationStartContext(query);
                activity.startStation(station, stationStartContext);
            }
        });

        ArrayAdapter<Station> stationAdapter = new StationSearchAdapter(activity);
        stationAdapter.addAll(stationList);

        stationListView.setAdapter(stationAdapter);
        stationListView.setExpand(true);

        // Visibility
        if (artistList.size() > 0 || stationList.size() > 0) {
            results.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.GONE);
        } else {
            results.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
        }

        if (artistList.size() > 0) {
            artistResults.setVisibility(View.VISIBLE);
        } else {
            artistResults.setVisibility(View.GONE);
        }

        if (stationList.size() > 0) {
            stationResults.setVisibility(View.VISIBLE);
        } else {
            stationResults.setVisibility(View.GONE);
        }
    }

    /**
     * Progress of one search; maybeUpdateUI treats both DONE and ERROR as finished.
     */
    private enum State {WORKING, DONE, ERROR}
}
