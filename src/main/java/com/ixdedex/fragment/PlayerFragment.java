/*
 * Full player screen content. It shows the current station's name, description and featured
 * artists, the playing song's cover, song vote buttons and a favorite toggle. Station and song
 * arrive as arguments, but syncPlayer replaces both with the PlayerService singleton's current
 * values on resume and on each player or favorites event while resumed. The favorite toggle adds
 * or removes mStation through FavoriteManager, and an optional label shows add or remove text to
 * match the toggle. If no service instance exists when syncing, the hosting activity is finished.
 */
package com.ixdedex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;
import com.ixdedex.service.PlayerService;
import com.ixdedex.util.FavoriteManager;
import com.ixdedex.view.SongVoteButton;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public final class PlayerFragment extends Fragment {
    private static final String TAG = PlayerFragment.class.getSimpleName();
    private static final String ARG_STATION = "station";
    private static final String ARG_SONG = "song";

    /**
     * Redraws on player events and on favorite list changes, so the toggle also follows changes to
     * the favorite list.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncPlayer();
        }
    };

    /**
     * Set first from the arguments, then overwritten by syncPlayer. The favorite click handler
     * acts on whichever station was last stored here.
     */
    private Station mStation;
    private Song mSong;
    private TextView mPlaylistTitle;
    private TextView mStationDescription;
    private TextView mFeaturedArtists;
    private ImageView mImage;
    private List<SongVoteButton> mSongVoteButtons;
    private ToggleButton mFavoriteButton;
    private TextView mFavoriteLabel;

    public static PlayerFragment newInstance(Station station, Song song) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STATION, station);
        // A null song is left out of the arguments, and getParcelable then returns null for it in
        // onCreate.
        if (song != null) {
            args.putParcelable(ARG_SONG, song);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStation = getArguments().getParcelable(ARG_STATION);
        mSong = getArguments().getParcelable(ARG_SONG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed; the syncPlayer call below redraws whatever changed while
        // paused.
        Event.registerReceiver(mReceiver,
                Event.PLAYER_STATION_FETCH_NEXT_START,
                Event.PLAYER_STATION_FETCH_NEXT_SUCCESS,
                Event.PLAYER_STATION_FETCH_NEXT_ERROR,
                Event.PLAYER_STATION_CAN_CALL_NEXT_CHANGE,
                Event.PLAYER_SONG_PREPARE,
                Event.PLAYER_SONG_START,
                Event.PLAYER_SONG_ERROR,
                Event.PLAYER_SONG_PLAY,
                Event.PLAYER_SONG_PAUSE,
                Event.FAVORITE_STATION_LIST_CHANGED);
        // mSongVoteButtons is filled in onCreateView, which the fragment lifecycle runs before
        // onResume.
        for (SongVoteButton button : mSongVoteButtons) {
            button.onResume();
        }
        syncPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        Event.unregisterReceiver(mReceiver);
        for (SongVoteButton button : mSongVoteButtons) {
            button.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (SongVoteButton button : mSongVoteButtons) {
            button.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        mFavoriteButton = (ToggleButton) view.findViewById(R.id.toggle_favorite_station);
        mPlaylistTitle = (TextView) view.findViewById(R.id.playlist_title);
        mStationDescription = (TextView) view.findViewById(R.id.description);
        mFeaturedArtists = (TextView) view.findViewById(R.id.featured_artist_list);
        mImage = (ImageView) view.findViewById(R.id.image);
        // The order here is down then up. This class only iterates over all the buttons, so the
        // order has no effect.
        mSongVoteButtons = Arrays.asList((SongVoteButton) view.findViewById(R.id.song_vote_down),
                (SongVoteButton) view.findViewById(R.id.song_vote_up));

        // Decides add or remove from FavoriteManager, not from the button. It then refreshes the
        // label from the button's checked state, which the ToggleButton has already flipped by the
        // time this listener runs.
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoriteManager manager = FavoriteManager.getInstance(getActivity());
                if (manager.isFavorite(mStation)) {
                    manager.removeStation(mStation);
                } else {
                    manager.addStation(mStation);
                }
                resetFavoriteLabel();
            }
        });

        // The label, if the layout has one, toggles the favorite button as well.
        mFavoriteLabel = (TextView) view.findViewById(R.id.toggle_favorite_station_label);
        if (mFavoriteLabel != null) {
            mFavoriteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through performClick so the button flips its checked state and runs the
                    // same listener as a direct tap.
                    mFavoriteButton.performClick();
                }
            });
        }

        // Sets the label from the layout's initial checked state; syncPlayer corrects it once the
        // real favorite status is read.
        resetFavoriteLabel();

        return view;
    }

    /**
     * The cover is reloaded only when a song exists, so with no song the previous image stays.
     */
    private void syncPlayer() {
        if (PlayerService.getInstance() == null) {
            Log.i(TAG, "finishing");
            getActivity().finish();
        } else {
            mSong = PlayerService.getInstance().getSong();
            if (mSong != null) {
                Picasso.with(getActivity()).load(mSong.getCoverUrl()).into(mImage);
            }
            mStation = PlayerService.getInstance().getStation();
            mPlaylistTitle.setText(mStation.getName());
            mStationDescription.setText(mStation.getDescription());
            mFeaturedArtists.setText(mStation.getFeaturedArtistsString("w/ ", ", "));
            // The checked state comes from FavoriteManager, and resetFavoriteLabel below turns it
            // into label text.
            mFavoriteButton.setChecked(FavoriteManager.getInstance(getActivity()).isFavorite(mStation));

            for (SongVoteButton button : mSongVoteButtons) {
                button.setStation(mStation);
                button.setSong(mSong);
            }
            resetFavoriteLabel();
        }
    }

    /**
     * Does nothing for layouts without a label. Otherwise the text names what a tap would do:
     * remove when checked, add when not.
     */
    private void resetFavoriteLabel() {
        if (mFavoriteLabel != null) {
            mFavoriteLabel.setText(getResources().getString(mFavoriteButton.isChecked() ? R.string.remove_favorite : R.string.add_favorite));
        }
    }
}
