/*
 * Caches the current user's song votes in memory, keyed by station and song, and routes vote
 * creation and deletion through the model layer. It is a process-wide singleton: getInstance
 * builds it from the application context and starts listening for sign-in events, which clear the
 * cache and cancel pending requests. On a successful add or delete it first updates the map, then
 * broadcasts a vote event synchronously, and only then runs the caller's callback. Views that
 * listen for those events therefore read the updated map when they resync.
 */
package com.ixdedex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.ixdedex.Event;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.Station;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SongVoteManager {
    private static final String LOG_TAG = SongVoteManager.class.getSimpleName();
    private static SongVoteManager manager;

    private Context context;
    /**
     * Holds at most one vote per station and song pair, because the keys come from keyForVote. A
     * new vote for the same pair replaces the old entry.
     */
    private Map<String, SongVote> voteMap;

    public static SongVoteManager getInstance(Context context) {
        if (manager == null) {
            manager = new SongVoteManager(context);
            // start runs only when the instance is first created, so the sign-in receiver is
            // registered once per process unless stop is called.
            manager.start();
        }
        return manager;
    }

    public void start() {
        Event.registerReceiver(resetReceiver, Event.SESSION_SIGN_IN);
    }

    public void stop() {
        Event.unregisterReceiver(resetReceiver);
    }

    /**
     * Returns null both when no vote is cached and when the key is absent after a reset.
     */
    public SongVote getVote(Station station, Song song) {
        String voteKey = keyForVote(station, song);
        if (voteMap.containsKey(voteKey)) {
            return voteMap.get(voteKey);
        }
        return null;
    }

    // Public Callback Interface
    public interface Callback {
        public void onSuccess(SongVote songVote);

        public void onError(Throwable error);
    }

    public void addVote(Station station, final Song song, SongVote.Vote vote, final Callback callback) {
        station.vote(context, song, vote, new API.ObjectResponseHandler<SongVote>() {

            @Override
            public void onSuccess(SongVote songVote) {
                // The key comes from the returned vote's own station and song, not from the
                // arguments passed in.
                String voteKey = keyForVote(songVote.getStation(), songVote.getSong());
                voteMap.put(voteKey, songVote);

                // The synchronous broadcast runs before the callback, so receivers see the map
                // already updated.
                Event.sendBroadcastSync(Event.newSongVoteCreate(songVote));

                callback.onSuccess(songVote);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    public void deleteVote(final SongVote songVote, final Callback callback) {
        songVote.delete(context, new API.ObjectResponseHandler<JSONObject>() {

            @Override
            public void onSuccess(JSONObject object) {
                String voteKey = keyForVote(songVote.getStation(), songVote.getSong());
                voteMap.remove(voteKey);
                Event.sendBroadcastSync(Event.newSongVoteDelete(songVote));
                callback.onSuccess(songVote);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    private SongVoteManager(Context context) {
        // Wraps the application context rather than the caller's, so that the static singleton
        // does not keep a calling activity alive.
        this.context = new ContextWrapper(context.getApplicationContext());
        this.voteMap = new HashMap<String, SongVote>();
    }

    private String keyForVote(Station station, Song song) {
        // For example, station id 7 and song id 42 give the key "7:42".
        return String.format("%s:%s", station.getId(), song.getId());
    }

    public void reset() {
        Client.cancelAllRequests(context);
        voteMap.clear();
    }

    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reset();
        }
    };
}
