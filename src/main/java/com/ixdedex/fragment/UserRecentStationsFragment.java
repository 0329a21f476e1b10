/*
 * Shows up to 50 of a user's recent stations in the station grid, in the order the request returns
 * them. onCreate reads the user from the arguments and wraps the activity in a ContextWrapper, the
 * static data source fetches with both, and onDestroyView cancels every request made with that
 * wrapper.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Station;
import com.ixdedex.model.User;

import java.util.List;

public class UserRecentStationsFragment extends StationGridFragment
{
    public static UserRecentStationsFragment newInstance(User user)
    {
        UserRecentStationsFragment fragment = new UserRecentStationsFragment();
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
        // This wrapper is given to the data source and to the cancel call in onDestroyView, so the
        // cancel covers the recent-stations request.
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
        return new UserRecentStationsDataSource(context, user);
    }

    /**
     * Static, so it keeps no reference to the fragment; the context and user come through the
     * constructor.
     */
    private static class UserRecentStationsDataSource implements DataSource<Station>
    {
        private Context context;
        private User user;

        public UserRecentStationsDataSource(Context context, User user)
        {
            this.context = context;
            this.user = user;
        }

        @Override
        public void getObjects(final DataSourceHandler<Station> handler)
        {
            // Asks for at most 50 stations and forwards the list unsorted, or the error, without
            // change.
            user.getRecentStations(context, 50, new API.ListResponseHandler<Station>()
            {
                @Override
                public void onSuccess(List<Station> objects)
                {
                    handler.onSuccess(objects);
                }

                @Override
                public void onError(Throwable e)
                {
                    handler.onError(e);
                }
            });
        }
    }
}
