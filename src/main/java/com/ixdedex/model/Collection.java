/*
 * Represents a user's collection of station ids parsed from JSON and sends create, add-station and
 * remove-station requests through Client's POST. The add and remove calls change the in-memory id
 * list only after the server reports success, so the local list follows the server instead of
 * running ahead of it. Results and errors go to API.ObjectResponseHandler callbacks.
 */
package com.ixdedex.model;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collection {
    private String id;
    private String title;
    private Integer userId;
    private ArrayList<Integer> stationIds;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * Read-only view of the current list: it shows later additions, but once removeStation
     * replaces the list, a view taken earlier still shows the old one.
     */
    public List<Integer> getStationIds() {
        return Collections.unmodifiableList(stationIds);
    }

    /**
     * All four keys are required, and a missing key or a station id that can't be read as an int
     * throws JSONException. getInt also accepts numeric strings.
     */
    public static Collection parse(JSONObject object) throws JSONException {
        ArrayList<Integer> stationIds = new ArrayList<>();
        JSONArray responseStationIds = object.getJSONArray("station_ids");
        for (int j = 0; j < responseStationIds.length(); j++) {
            stationIds.add(responseStationIds.getInt(j));
        }

        Collection collection = new Collection();
        collection.id = object.getString("id");
        collection.title = object.getString("title");
        collection.userId = object.getInt("user_id");
        collection.stationIds = stationIds;

        return collection;
    }

    public static void newCollection(Context context, User user, String title, final API.ObjectResponseHandler<Collection> handler) {

        // The route embeds the owning user's id, and the server's JSON reply is parsed into the
        // new Collection.
        String route = String.format("collection/user/%s/create", user.getId());
        RequestParams params = new RequestParams();
        params.put("title", title);

        Client.post(context, route, params, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Collection collection = Collection.parse(jsonObject);
                    handler.onSuccess(collection);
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

    public void addStation(Context context, final Station station, final API.ObjectResponseHandler<JSONObject> handler) {

        String route = String.format("collection/%s/add-station", getId());
        RequestParams params = new RequestParams();
        // The station id is sent as a string form parameter.
        params.put("station", "" + station.getId());

        Client.post(context, route, params, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                // Adds the id only if it isn't already present, so repeating a successful add
                // still leaves a single entry.
                boolean add = true;
                for (Integer stationId : stationIds) {
                    if (stationId == station.getId()) {
                        // skip, the station is in the list
                        add = false;
                        break;
                    }
                }
                if (add) {
                    stationIds.add(station.getId());
                }

                handler.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable, String responseBody) {
                handler.onError(throwable);
            }
        });
    }

    public void removeStation(Context context, final Station station, final API.ObjectResponseHandler<JSONObject> handler) {

        String route = String.format("collection/%s/remove-station", getId());
        RequestParams params = new RequestParams();
        params.put("station", "" + station.getId());

        Client.post(context, route, params, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Builds a filtered copy and swaps it in, dropping every entry equal to the
                // station's id, e.g. [3, 7, 3] with 3 removed gives [7].
                ArrayList<Integer> stationIds = new ArrayList<>();
                for (Integer stationId : Collection.this.stationIds) {
                    if (stationId != station.getId()) {
                        stationIds.add(stationId);
                    }
                }
                Collection.this.stationIds = stationIds;
                handler.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable, String responseBody) {
                handler.onError(throwable);
            }
        });
    }

}
