/*
 * Represents a gallery parsed from JSON: an id, a name, a slug and an ordered list of station ids,
 * with ModelBase keeping the raw JSON for parceling. The static get fetches one gallery by id and
 * builds it from the response. getStations hands the stored ids to Station.getMulti to fetch the
 * stations themselves.
 */
package com.ixdedex.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery extends ModelBase implements Parcelable {
    private String id;
    private String name;
    private String slug;
    private ArrayList<Integer> stationIds;

    public Gallery(JSONObject object) throws JSONException {
        super(object);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public List<Integer> getStationIds() {
        return Collections.unmodifiableList(stationIds);
    }

    /**
     * Runs from ModelBase's constructor. All four keys are required, and the ids are gathered in a
     * local list, so any failure throws before stationIds is assigned.
     */
    @Override
    public void parse(JSONObject object) throws JSONException {
        super.parse(object);

        ArrayList<Integer> stationIds = new ArrayList<>();
        JSONArray responseStationIds = object.getJSONArray("station_ids");
        for (int j = 0; j < responseStationIds.length(); j++) {
            stationIds.add(responseStationIds.getInt(j));
        }

        id = object.getString("id");
        name = object.getString("name");
        slug = object.getString("slug");
        this.stationIds = stationIds;
    }

    @Override
    public String toString() {
        return String.format("Gallery<%s - %s>", getId(), getName());
    }

    public void getStations(Context context, final API.ListResponseHandler<Station> handler) {
        Station.getMulti(context, stationIds, handler);
    }

    public static void get(Context context, String id, final API.ObjectResponseHandler<Gallery> handler) {
        // Escapes the id so it stays a single path segment, e.g. "a/b" becomes "a%2Fb".
        id = Uri.encode(id);
        String route = String.format("gallery/id/%s", id);
        Client.get(context, route, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A response missing a required key is reported through onError instead of
                    // being thrown.
                    Gallery gallery = new Gallery(response);
                    handler.onSuccess(gallery);
                } catch (JSONException e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String responseBody) {
                handler.onError(throwable);
            }
        });
    }


    // Parcelable

    public static final Parcelable.Creator<Gallery> CREATOR
            = new Parcelable.Creator<Gallery>() {
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };

    /**
     * Restored by rerunning parse on the parceled JSON, which rebuilds all four fields.
     */
    private Gallery(Parcel in) {
        super(in);
    }
}
