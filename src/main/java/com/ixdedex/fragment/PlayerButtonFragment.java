/*
 * Compact player bar that mirrors the state of the PlayerService singleton and forwards play,
 * pause and skip taps to it. Arguments built by newInstance turn optional features on: a dismiss
 * button in place of the cover image, the song vote buttons, and whether tapping the bar finishes
 * the hosting activity instead of opening PlayerActivity. While resumed, two receivers listen for
 * player events. One redraws everything through syncPlayer, and the other only moves the progress
 * bar through syncProgress. When no service instance exists, syncPlayer finishes the hosting
 * activity instead of drawing.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;
import com.ixdedex.service.PlayerService;
import com.ixdedex.util.ErrorUtil;
import com.ixdedex.view.SongVoteButton;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class PlayerButtonFragment extends Fragment {
    private static final String TAG = PlayerButtonFragment.class.getSimpleName();
    /**
     * Feature keys are stored as boolean arguments, so any key not passed to newInstance reads as
     * false.
     */
    public static final String FEATURE_CLICK_FINISHES_ACTIVITY = "click-finishes-activity";
    public static final String FEATURE_DISMISS_BUTTON = "dismiss-button";
    public static final String FEATURE_SONG_VOTE = "song-vote";

    /**
     * Redraws the whole bar on any player state event. The getView check skips events that arrive
     * while the fragment has no view, because syncPlayer writes to view fields.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getView() != null) {
                syncPlayer();
            }
        }
    };

    /**
     * Kept apart from mReceiver so progress events only update the progress bar, without reloading
     * images or text.
     */
    private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncProgress();
        }
    };

    private TextView mPrimaryText;
    private TextView mSecondaryText;
    private ImageView mImage;
    private View mPlayButton;
    private View mPauseButton;
    private View mSkipButton;
    private View mDismissButton;
    /**
     * Up and down vote buttons. They follow this fragment's resume, pause and destroy callbacks
     * and get the station and song on every sync.
     */
    private List<SongVoteButton> mSongVoteButtons;
    private ProgressBar mProgressBar;
    private ProgressBar mWorkingIndicator;
    private TextView mStationName;

    /**
     * Each feature string becomes a true boolean argument under its own name. A duplicate just
     * sets the same key again, and calling with no features leaves every feature off. Example:
     * newInstance(FEATURE_SONG_VOTE) shows the vote buttons, keeps the cover image and opens
     * PlayerActivity on tap.
     */
    public static PlayerButtonFragment newInstance(String... features) {
        Bundle args = new Bundle();
        for (String feature : features) {
            args.putBoolean(feature, true);
        }
        PlayerButtonFragment fragment = new PlayerButtonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_button, container, false);
        mSongVoteButtons = Arrays.asList((SongVoteButton) view.findViewById(R.id.song_vote_up),
                (SongVoteButton) view.findViewById(R.id.song_vote_down));
        mPrimaryText = (TextView) view.findViewById(R.id.text_primary);
        mSecondaryText = (TextView) view.findViewById(R.id.text_secondary);
        mStationName = (TextView) view.findViewById(R.id.station_name);
        mImage = (ImageView) view.findViewById(R.id.image);
        mPlayButton = view.findViewById(R.id.play);
        mPauseButton = view.findViewById(R.id.pause);
        mSkipButton = view.findViewById(R.id.skip);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mWorkingIndicator = (ProgressBar) view.findViewById(R.id.working_indicator);

        // Each control calls the service singleton directly and does nothing if there is no
        // instance. The view is not changed here; only the receivers redraw it.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayerService.getInstance() != null) {
                    PlayerService.getInstance().play();
                }
            }
        });
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayerService.getInstance() != null) {
                    PlayerService.getInstance().pause();
                }
            }
        });
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayerService.getInstance() != null) {
                    PlayerService.getInstance().next();
                }
            }
        });
        // A tap anywhere on the bar either closes the hosting activity when
        // FEATURE_CLICK_FINISHES_ACTIVITY is set, or opens PlayerActivity for the current station.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlayerService.getInstance() != null) {
                    Station station = PlayerService.getInstance().getStation();
                    if (getArguments().getBoolean(FEATURE_CLICK_FINISHES_ACTIVITY, false)) {
                        getActivity().finish();
                    } else {
                        startActivity(PlayerActivity.newIntent(getActivity(), station));
                    }
                }
            }
        });
        // The dismiss button is wired whatever the feature flags say; the flag only controls
        // whether it is visible.
        mDismissButton = view.findViewById(R.id.dismiss_button);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        // The dismiss button and cover image share a slot, so exactly one of them is visible.
        if (getArguments().getBoolean(FEATURE_DISMISS_BUTTON)) {
            mDismissButton.setVisibility(View.VISIBLE);
            mImage.setVisibility(View.GONE);
        } else {
            mDismissButton.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);
        }
        // The vote buttons keep their layout visibility unless the feature is off, in which case
        // both are hidden.
        if (!getArguments().getBoolean(FEATURE_SONG_VOTE)) {
            for (SongVoteButton button : mSongVoteButtons) {
                button.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered only while resumed and removed in onPause, so no redraws happen
        // in the background.
        Event.registerReceiver(mReceiver,
                Event.PLAYER_STATION_FETCH_NEXT_START,
                Event.PLAYER_STATION_FETCH_NEXT_SUCCESS,
                Event.PLAYER_STATION_FETCH_NEXT_ERROR,
                Event.PLAYER_STATION_CAN_CALL_NEXT_CHANGE,
                Event.PLAYER_SONG_PREPARE,
                Event.PLAYER_SONG_START,
                Event.PLAYER_SONG_ERROR,
                Event.PLAYER_SONG_PLAY,
                Event.PLAYER_SONG_PAUSE);
        Event.registerReceiver(mProgressReceiver,
                Event.PLAYER_SONG_PROGRESS);
        for (SongVoteButton button : mSongVoteButtons) {
            button.onResume();
        }
        // Draws the current state at once, because events fired while paused were never received.
        syncPlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Event.unregisterReceiver(mReceiver);
        Event.unregisterReceiver(mProgressReceiver);
        for (SongVoteButton button : mSongVoteButtons) {
            button.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Vote buttons are destroyed with the fragment instance rather than with its view.
        super.onDestroy();
        for (SongVoteButton button : mSongVoteButtons) {
            button.destroy();
        }
    }

    /**
     * Reads the song, station and status flags from the service and rewrites every control from
     * them. With no service instance, it finishes the activity instead.
     */
    private void syncPlayer() {
        if (PlayerService.getInstance() == null) {
            Log.i(TAG, "finishing");
            getActivity().finish();
        } else {
            Song song = PlayerService.getInstance().getSong();
            Station station = PlayerService.getInstance().getStation();
            mStationName.setText(station.getName());
            // With a current song, the bar shows its cover, title and artist. Without one, it
            // falls back to the station cover and name and uses the secondary line for fetch
            // status.
            if (song != null) {
                Picasso.with(getActivity()).load(song.getCoverUrl()).into(mImage);
                mPrimaryText.setText(song.getTitle());
                mSecondaryText.setText(song.getArtist().getName());
            } else {
                Picasso.with(getActivity())
                        .load(station.getCoverUrl(50, Station.CoverArtStyle.QUAD_FLUSH))
                        .placeholder(R.drawable.image_placeholder).into(mImage);
                mPrimaryText.setText(station.getName());
                // An ongoing fetch takes precedence over an earlier fetch error. Otherwise the
                // text is cleared so an old status does not linger.
                if (PlayerService.getInstance().isFetchingNextSong()) {
                    mSecondaryText.setText("Getting next song");
                } else if (PlayerService.getInstance().hasFetchNextError()) {
                    mSecondaryText.setText(ErrorUtil.getUserMessage(getActivity(), PlayerService.getInstance().getFetchNextError()));
                } else {
                    mSecondaryText.setText("");
                }
            }

            // While buffering or fetching, the working indicator shows and the image and dismiss
            // button dim to 0.8 alpha. Both go back to 1.0 otherwise.
            if (PlayerService.getInstance().isBuffering() || PlayerService.getInstance().isFetchingNextSong()) {
                mWorkingIndicator.setVisibility(View.VISIBLE);
                mImage.setAlpha(0.8f);
                mDismissButton.setAlpha(0.8f);
            } else {
                mWorkingIndicator.setVisibility(View.GONE);
                mImage.setAlpha(1.0f);
                mDismissButton.setAlpha(1.0f);
            }

            // The song may be null here, and the vote buttons receive it as is.
            for (SongVoteButton button : mSongVoteButtons) {
                button.setStation(station);
                button.setSong(song);
            }

            // Play and pause swap visibility so exactly one is shown for the current playing
            // state. Skip is disabled whenever canCallNext returns false.
            mPlayButton.setVisibility(PlayerService.getInstance().isPlaying() ? View.GONE : View.VISIBLE);
            mPauseButton.setVisibility(PlayerService.getInstance().isPlaying() ? View.VISIBLE : View.GONE);
            mSkipButton.setEnabled(PlayerService.getInstance().canCallNext());
        }
    }

    /**
     * Turns position and duration into a 0–100 percentage, and a duration of zero or less gives 0
     * instead of dividing by zero. Multiplying by 100.0 does the math in double, so a large
     * position cannot overflow int. Example: 45000 of 180000 gives 25.
     */
    private void syncProgress() {
        PlayerService player = PlayerService.getInstance();
        if (player != null) {
            int currentPosition = player.getCurrentPosition();
            int duration = player.getDuration();
            int progress = duration > 0 ? (int) (currentPosition * 100.0 / duration) : 0;
            mProgressBar.setProgress(progress);
        }
    }
}
