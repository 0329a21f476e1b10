/*
 * Lists a user's up-voted songs, at most 50 per request, through SongVoteSimpleAdapter. onCreate
 * reads the user from the arguments and wraps the activity in a ContextWrapper, newDataSource
 * hands both to a static data source, and onDestroyView cancels every request made with that
 * wrapper.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.ixdedex.adapter.SongVoteSimpleAdapter;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.User;

import java.util.List;

public class UserFavoriteSongsFragment extends RetriableObjectListFragment<SongVote>
{
    public static UserFavoriteSongsFragment newInstance(User user)
    {
        UserFavoriteSongsFragment fragment = new UserFavoriteSongsFragment();
        Bundle arguments = new Bundle();
        // The key "user" must match the one onCreate reads.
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
        context = new ContextWrapper(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        Client.cancelAllRequests(context);
    }

    @Override
    protected DataSource<SongVote> newDataSource()
    {
        // Captures context and user as they are now, so both are null if this runs before
        // onCreate.
        return new UserFavoriteSongsDataSource(context, user);
    }

    @Override
    protected ArrayAdapter<SongVote> newArrayAdapter()
    {
        return new SongVoteSimpleAdapter(context);
    }

    /**
     * Static, so it holds no reference to the fragment; it gets the context and user it needs
     * through the constructor.
     */
    private static class UserFavoriteSongsDataSource implements DataSource<SongVote>
    {
        private Context context;
        private User user;

        public UserFavoriteSongsDataSource(Context context, User user)
        {
            this.context = context;
            this.user = user;
        }

        @Override
        public void getObjects(final DataSourceHandler<SongVote> handler)
        {
            // Asks only for UP votes with a limit of 50 and forwards the list or the error without
            // change.
            user.getSongVotes(context, SongVote.Vote.UP, 50, new API.ListResponseHandler<SongVote>()
            {
                @Override
                public void onSuccess(List<SongVote> objects)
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
