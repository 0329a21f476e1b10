/*
 * Shows, sorted by name, every station that appears in any of a user's collections. The data
 * source chains two requests: it fetches the user's collections, merges their station ids into a
 * set so each station is asked for once, then fetches those stations with Station.getMulti. The
 * sorted list goes to the handler, and an error from either request goes to handler.onError. The
 * grid layout and adapter come from StationGridFragment, and onDestroyView cancels requests made
 * with the fragment's ContextWrapper.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Collection;
import com.ixdedex.model.Station;
import com.ixdedex.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserFavoriteStationsFragment extends StationGridFragment
{
    /**
     * Compares ignoring case, so "ambient" sorts before "Zen". A null station name would throw.
     */
    private static Comparator<Station> SORT_BY_NAME = new Comparator<Station>()
    {
        @Override
        public int compare(Station left, Station right)
        {
            String leftName = left.getName();
            String rightName = right.getName();
            return leftName.compareToIgnoreCase(rightName);
        }
    };

    public static UserFavoriteStationsFragment newInstance(User user)
    {
        UserFavoriteStationsFragment fragment = new UserFavoriteStationsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("user", user);
        fragment.setArguments(arguments);

        return fragment;
    }

    private Context context;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        user = getArguments().getParcelable("user");
        // The same wrapper is given to the data source for both chained requests and to the cancel
        // call in onDestroyView.
        context = new ContextWrapper(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        Client.cancelAllRequests(context);
    }

    @Override
    protected DataSource<Station> newDataSource()
    {
        // Captures context and user as they are now, so both are null if this runs before
        // onCreate.
        return new UserFavoriteStationsDataSource(context, user);
    }

    /**
     * Static, so it keeps no reference to the fragment; the context and user come through the
     * constructor.
     */
    private static class UserFavoriteStationsDataSource implements DataSource<Station>
    {
        private Context context;
        private User user;

        public UserFavoriteStationsDataSource(Context context, User user)
        {
            this.context = context;
            this.user = user;
        }

        @Override
        public void getObjects(final DataSourceHandler<Station> handler)
        {
            // Get all user collections
            user.getCollections(context, new API.ListResponseHandler<Collection>()
            {
                @Override
                public void onSuccess(List<Collection> objects)
                {
                    // From all user collections, gather all known station ids
                    Set<Integer> stationIdSet = new HashSet<Integer>();
                    for (Collection collection : objects)
                    {
                        stationIdSet.addAll(collection.getStationIds());
                    }

                    // Create a simple integer ArrayList from this de-dup'd set
                    List<Integer> stationIds = new ArrayList<Integer>();
                    stationIds.addAll(stationIdSet);

                    // Get data about all known stations seen in the user collections
                    Station.getMulti(context, stationIds, new API.ListResponseHandler<Station>()
                    {
                        @Override
                        public void onSuccess(List<Station> objects)
                        {
                            // Sort the stations by name
                            Collections.sort(objects, SORT_BY_NAME);

                            handler.onSuccess(objects);
                        }

                        @Override
                        public void onError(Throwable exception)
                        {
                            handler.onError(exception);
                        }
                    });
                }

                @Override
                public void onError(Throwable e)
                {
                    // A failed collections request ends the chain here, and getMulti is never
                    // called.
                    handler.onError(e);
                }
            });
        }
    }
}
