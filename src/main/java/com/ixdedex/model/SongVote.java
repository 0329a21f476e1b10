/*
 * Represents a user's up or down vote on a song within a station, parsed from JSON with nested
 * Station and Song objects. delete removes the vote on the server by its id and relays the outcome
 * to an API.ObjectResponseHandler.
 */
package com.ixdedex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SongVote extends ModelBase implements Parcelable {
    public enum Vote {
        /**
         * param is the text used for the vote and equals the constant's name.
         */
        UP("UP"),
        DOWN("DOWN");

        private String param;

        private Vote(String param) {
            this.param = param;
        }

        public String getParam() {
            return param;
        }
    }

    private String id;
    private Station station;
    private Song song;
    private Vote vote;

    public SongVote(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    public String getId() {
        return this.id;
    }

    public Station getStation() {
        return this.station;
    }

    public Song getSong() {
        return this.song;
    }

    public Vote getVote() {
        return this.vote;
    }

    @Override
    public String toString() {
        return String.format("SongVote<%s - %s - %s>", this.getStation(), this.getSong(), this.getVote());
    }

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);
        // id is optional here, unlike the station, song and vote keys, which throw when missing.
        this.id = jsonObject.optString("id");
        this.station = new Station(jsonObject.getJSONObject("station"));
        this.song = new Song(jsonObject.getJSONObject("song"));

        String vote = jsonObject.getString("vote");
        // Matching is exact and case-sensitive, so "up" or any other value throws JSONException
        // and fails the whole parse.
        if ("UP".equals(vote)) {
            this.vote = Vote.UP;
        } else if ("DOWN".equals(vote)) {
            this.vote = Vote.DOWN;
        } else {
            throw new JSONException(String.format("%s is an invalid vote value", vote));
        }
    }

    public void delete(Context context, final API.ObjectResponseHandler<JSONObject> handler) {
        // For example, id 42 yields the route user-song-vote/42.
        String route = String.format("user-song-vote/%s", this.getId());

        // Both outcomes are forwarded to the handler, and this SongVote itself is left unchanged.
        Client.delete(context, route, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                handler.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                handler.onError(error);
            }
        });
    }

    private SongVote(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SongVote> CREATOR
            = new Parcelable.Creator<SongVote>() {
        public SongVote createFromParcel(Parcel in) {
            return new SongVote(in);
        }

        public SongVote[] newArray(int size) {
            return new SongVote[size];
        }
    };
}
