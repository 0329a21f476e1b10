/*
 * A checkbox that shows and toggles one kind of vote, up or down, for a song on a station, and
 * mirrors the SongVoteManager cache. The host must give it a station and song, and must call
 * onResume and onPause so it hears vote-create and vote-delete broadcasts. Checking it adds a vote
 * and unchecking it deletes the managed one, and the button stays disabled while either request
 * runs. Each change, broadcast or request result leads to validateAndSync, which resets the
 * checked state from the cache. For example, a down button unchecks itself when an up vote for the
 * same song replaces the down one.
 */
package com.ixdedex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.model.Client;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.Station;
import com.ixdedex.util.SongVoteManager;

public class SongVoteButton extends CheckBox implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = SongVoteButton.class.getSimpleName();
    private SongVote.Vote managedVoteType;
    private Context context;

    private Station station;
    private Song song;
    private SongVoteManager songVoteManager;

    private boolean registeredReceiver;
    private boolean working;

    public SongVoteButton(Context context) {
        this(context, null);
    }

    @Override
    public String toString() {
        // Produces text such as "SongVoteButton<station - song - UP>", with the station and song
        // shown through their own toString.
        return String.format("%s<%s - %s - %s>", SongVoteButton.class.getSimpleName(), station, song, managedVoteType);
    }

    public SongVoteButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SongVoteButton);
            // The songVote attribute sets the vote kind: 0 gives down and 1 gives up. Any other
            // value leaves the button unset, so it stays disabled.
            int voteId = styledAttributes.getInt(R.styleable.SongVoteButton_songVote, -1);
            if (voteId == 0) {
                managedVoteType = SongVote.Vote.DOWN;
            } else if (voteId == 1) {
                managedVoteType = SongVote.Vote.UP;
            }
            styledAttributes.recycle();
        }

        // The layout editor preview skips this block, so it never touches the singleton manager or
        // the network; the button then has no listener.
        if (!isInEditMode()) {
            this.context = new ContextWrapper(context);
            this.songVoteManager = SongVoteManager.getInstance(this.context);
            registeredReceiver = false;
            working = false;
            setOnCheckedChangeListener(this);
        }
    }

    public void onResume() {
        // Both vote-create and vote-delete events lead to a resync, so buttons for the same song
        // stay consistent when any one of them changes the cache.
        Event.registerReceiver(receiver, Event.SONG_VOTE_CREATE, Event.SONG_VOTE_DELETE);
        registeredReceiver = true;
    }

    public void onPause() {
        if (registeredReceiver) {
            Event.unregisterReceiver(receiver);
        }
    }

    public void setStation(Station station) {
        this.station = station;
        validateAndSync();
    }

    public void setSong(Song song) {
        this.song = song;
        validateAndSync();
    }

    private boolean isSetup() {
        return this.station != null && this.song != null && managedVoteType != null;
    }

    /**
     * Enabled state follows the working flag, so the user cannot toggle again until the request's
     * callback clears it.
     */
    private void setWorking(boolean working) {
        this.working = working;
        if (this.working) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }
    }

    private void validateAndSync() {
        if (!isSetup()) {

            // setChecked here does fire onCheckedChanged, but isSetup is false there, so no
            // request starts.
            this.setChecked(false);
            this.setEnabled(false);
        } else {
            if (working) {
                this.setEnabled(false);
            } else {
                this.setEnabled(true);
            }

            // Existing checked state.
            SongVote songVote = getManagedSongVote();

            if (songVote != null) {
                this.setChecked(true);
            } else {
                this.setChecked(false);
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            validateAndSync();
        }
    };

    public void destroy() {
        Client.cancelAllRequests(context);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Requests start only when the new state disagrees with the cache: checking with no
        // managed vote adds one, and unchecking with a managed vote deletes it.
        if (isSetup()) {
            SongVote songVote = getManagedSongVote();
            if (isChecked) {
                if (songVote == null) {
                    doVote();
                }
            } else {
                if (songVote != null) {
                    doDelete();
                }
            }
        }
    }

    protected SongVote getManagedSongVote() {
        SongVote songVote = songVoteManager.getVote(station, song);
        // Matches only this button's vote kind. For example, if the cache holds a DOWN vote and
        // this button manages UP, it returns null, so the UP button shows unchecked and checking
        // it adds a new UP vote.
        if (songVote != null && songVote.getVote().equals(managedVoteType)) {
            return songVote;
        }
        return null;
    }

    protected void doVote() {
        setWorking(true);
        SongVoteManager songVoteManager = SongVoteManager.getInstance(this.context);
        songVoteManager.addVote(station, song, managedVoteType, new SongVoteManager.Callback() {
            @Override
            public void onSuccess(SongVote songVote) {
                setWorking(false);
                // On success, the manager has already updated the cache before this callback, so
                // the resync shows the new vote.
                validateAndSync();
            }

            @Override
            public void onError(Throwable error) {
                setWorking(false);
                // On error the cache is unchanged, so the resync returns the checkbox to its
                // earlier state without starting another request.
                validateAndSync();
            }
        });
    }

    protected void doDelete() {
        // The managed vote is read while the cache still holds it, and setWorking comes
        // afterwards.
        SongVote songVote = getManagedSongVote();
        setWorking(true);
        SongVoteManager songVoteManager = SongVoteManager.getInstance(this.context);
        songVoteManager.deleteVote(songVote, new SongVoteManager.Callback() {
            @Override
            public void onSuccess(SongVote songVote) {
                setWorking(false);
                validateAndSync();
            }

            @Override
            public void onError(Throwable error) {
                setWorking(false);
                validateAndSync();
            }
        });
    }
}
