/*
 * Represents an artist parsed from a JSON object; ModelBase keeps the raw JSON so the object can
 * be parceled and rebuilt. The static search and the instance method getStations send GET requests
 * through Client and pass results to API list callbacks. search turns each returned JSON element
 * into an Artist itself, while getStations leaves that conversion to Station's list handler.
 */
package com.ixdedex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Artist extends ModelBase implements Parcelable {
	private String id;
	private String name;

    public Artist(JSONObject object) throws JSONException {
        super(object);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    /**
     * Runs from ModelBase's constructor before this class's constructor body; because the fields
     * have no initializers, the values set here survive. "id" is optional and stays null when
     * absent, but a missing "name" throws.
     */
    public void parse(JSONObject object) throws JSONException {
        super.parse(object);

        if (object.has("id")) {
            this.id = object.getString("id");
        }
        this.name = object.getString("name");
    }

    /**
     * Built from the id and the requested size, e.g. id "42" and size 300 give a path ending in
     * artist/42/image?size=300.
     */
    public String getImageUrl(int size) {
        return String.format("http://music.example/api/1/artist/%s/image?size=%s", getId(), size);
    }

    @Override
    public String toString() {
        return String.format("Artist<%s - %s>", getId(), getName());
    }

    public void getStations(Context context, int limit, final API.ListResponseHandler<Station> handler) {
        String route = String.format("artist/%s/stations", this.getId());
        RequestParams params = new RequestParams();
        // The limit is sent as its decimal string, e.g. 20 becomes "20".
        params.put("limit", "" + limit);
        Client.get(context, route, params, new Station.ListResponseHandler(handler));
    }

    public static void search(Context context, String query, boolean autocomplete, int limit, final API.ListResponseHandler<Artist> handler) {
        RequestParams params = new RequestParams();
        params.put("query", query);
        // The autocomplete flag is sent as "1" or "0".
        params.put("autocomplete", autocomplete ? "1" : "0");
        params.put("limit", "" + limit);

        Client.get(context, "search/artist", params, new Client.ListResponseHandler() {
            @Override
            public void onSuccess(JSONArray objects) {
                List<Artist> artistList = new ArrayList<Artist>();
                for(int i = 0; i < objects.length(); i++) {
                    try {
                        JSONObject item = objects.getJSONObject(i);
                        Artist artist = new Artist(item);
                        artistList.add(artist);
                    } catch (JSONException e) {
                        handler.onError(e);
                    }
                }
                handler.onSuccess(artistList);
            }

            @Override
            public void onFailure(Throwable throwable, String responseBody) {
                // Transport and server errors reach the caller through onError with the throwable
                // Client produced, which may be an API.Exception.
                handler.onError(throwable);
            }
        });
    }

    // Parcelable

    public static final Parcelable.Creator<Artist> CREATOR
            = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    /**
     * Rebuilds the object from the JSON string that ModelBase.writeToParcel wrote; parse runs
     * again and restores id and name.
     */
    private Artist(Parcel in) {
        super(in);
    }
}
