/*
 * Wraps a server-side situation record, a titled entry with an optional icon, nested child
 * situations, station ids and optional advertising, and fetches such records over the shared HTTP
 * client. The static methods build query parameters or a JSON body, send the request, and turn the
 * JSON reply into model objects before calling the caller's handler with either `onSuccess` or
 * `onError`. Both targeted fetches share `buildRequestParams`, and the same `parse` logic is
 * applied recursively to each child. Results are handed out as read-only list views, and `CREATOR`
 * rebuilds instances from a `Parcel`.
 */
package com.ixdedex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;
import com.ixdedex.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetedSituation extends ModelBase implements Parcelable {
	private String id;
	private String title;
    private String selectedMessage;
    private String icon;
	/**
	 * Child situations parsed from the `situations` array, each one a full `TargetedSituation`
	 * with its own children.
	 */
	private ArrayList<TargetedSituation> situations;
	private ArrayList<Integer> stationIds;
    private Advertising advertising;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

    public String getSelectedMessage() {
        return selectedMessage;
    }

    public String getIconUrl() {
        return icon;
    }

    /**
     * Reports true only when there is an actual icon string: null and "" both give false.
     */
    public boolean hasIconUrl() {
        return icon != null && ! icon.equals("");
    }

	/**
	 * Returns a read-only view of the internal list, so callers cannot add or remove children;
	 * calls that modify the list throw `UnsupportedOperationException`.
	 */
	public List<TargetedSituation> getSituations() {
		return Collections.unmodifiableList(situations);
	}

	public List<Integer> getStationIds() {
		return Collections.unmodifiableList(stationIds);
	}
	
	@Override
	public String toString() {
		return String.format("TargetedSituation<%s - %s>", getId(), getTitle());
	}

	/**
	 * Sends a situation search and hands back one `SituationSearchResult` per array element. For
	 * example, `autocomplete` true with `limit` 10 sends autocomplete="1" and limit="10".
	 */
	public static void search(Context context, String query, boolean autocomplete, int limit, final API.ListResponseHandler<SituationSearchResult> handler) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("query", query);
		requestParams.put("autocomplete", autocomplete ? "1" : "0");
		requestParams.put("limit", "" + limit);

		Client.get(context, "search/situation", requestParams, new Client.ListResponseHandler() {
			@Override
			public void onSuccess(JSONArray objects) {
				List<SituationSearchResult> situations = new ArrayList<SituationSearchResult>();
				// Results are collected first and delivered only after every element parses, so a
				// `JSONException` on any element gives a single `onError` and no partial list.
				try {
					for (int i = 0; i < objects.length(); ++i) {
						JSONObject json = objects.getJSONObject(i);
						SituationSearchResult result = new SituationSearchResult(json);
						situations.add(result);
					}
					handler.onSuccess(situations);
				} catch (JSONException e) {
					handler.onError(e);
				}
			}

			@Override
			public void onFailure(Throwable throwable, String errorResponse) {
				handler.onError(throwable);
			}
		});
	}

    /**
     * Collects the request fields shared by both `getTargeted` variants from the
     * `SituationContext`. `day` and `period` are sent as the numeric `value` of their enums. The
     * two max counts travel as decimal strings.
     */
    private static RequestParams buildRequestParams(SituationContext situationContext, int maxSituations, int maxStations, String situationId) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("site", situationContext.getSite());
        requestParams.put("current_date", DateUtil.toISOString(situationContext.getTime()));
        requestParams.put("day", String.valueOf(situationContext.getDay().value));
        requestParams.put("period", String.valueOf(situationContext.getPeriod().value));
        requestParams.put("device", situationContext.getDevice());
        requestParams.put("style", "flat-220");
        requestParams.put("max_situations", String.valueOf(maxSituations));
        requestParams.put("max_stations", String.valueOf(maxStations));

        // A null `situationId` leaves `situation_id` out entirely, which is how the list variant
        // of `getTargeted` calls this.
        if (situationId != null) {
            requestParams.put("situation_id", situationId);
        }
        return requestParams;
    }

    /**
     * List form: sends no `situation_id` and expects a JSON array. Each element becomes a
     * `TargetedSituation`, and the whole list is discarded on the first parse error.
     */
    public static void getTargeted(Context context, SituationContext situationContext, int maxSituations, int maxStations, final API.ListResponseHandler<TargetedSituation> handler) {
        RequestParams requestParams = buildRequestParams(situationContext, maxSituations, maxStations, null);
        Client.get(context, "situation/targeted", requestParams, new Client.ListResponseHandler() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                List<TargetedSituation> situations = new ArrayList<TargetedSituation>();

                try {
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject situationJSON = jsonArray.getJSONObject(i);
                        TargetedSituation situation = new TargetedSituation(situationJSON);
                        situations.add(situation);
                    }
                    handler.onSuccess(situations);
                } catch (JSONException e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                handler.onError(throwable);
            }
        });
    }

    /**
     * Single-object form: forwards `situationId` and expects one JSON object back. A null id sends
     * the same parameters as the list form, but the reply is still read as an object.
     */
    public static void getTargeted(Context context, SituationContext situationContext, int maxSituations, int maxStations, String situationId, final API.ObjectResponseHandler<TargetedSituation> handler) {
        RequestParams requestParams = buildRequestParams(situationContext, maxSituations, maxStations, situationId);
        Client.get(context, "situation/targeted", requestParams, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    TargetedSituation situation = new TargetedSituation(jsonObject);
                    handler.onSuccess(situation);
                } catch (JSONException e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                handler.onError(throwable);
            }
        });
    }

    /**
     * Posts a batch of event objects together with the device's current time and UTC offset. The
     * server's reply is passed through unparsed.
     */
    public static void track(Context context, List<JSONObject> events, final API.ObjectResponseHandler<JSONObject> handler) {
        final JSONObject requestJSONObject;

        // The body is built before any network call. A `JSONException` here is reported through
        // `onError`, and the early return means no request is sent.
        try {
            Date currentTime = new Date();

            JSONObject visitorJSONObject = new JSONObject();
            visitorJSONObject.put("utc_offset", DateUtil.getUTCOffset());

            requestJSONObject = new JSONObject();
            requestJSONObject.put("current_time", DateUtil.toISOString(currentTime));
            requestJSONObject.put("visitor", visitorJSONObject);

            JSONArray eventsJSONArray = new JSONArray();

            // Events keep the order of the input list. An empty list still sends an empty `events`
            // array.
            for (JSONObject eventJSONObject : events) {
                eventsJSONArray.put(eventJSONObject);
            }
            requestJSONObject.put("events", eventsJSONArray);
        } catch (JSONException ex) {
            handler.onError(ex);
            return;
        }

        Client.post(context, "situation/track", requestJSONObject, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                handler.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                handler.onError(throwable);
            }
        });
    }
	
	public TargetedSituation(JSONObject jsonModel) throws JSONException {
		super(jsonModel);
	}
	
	private TargetedSituation(Parcel source) {
		super(source);
	}
	
	public Advertising getAdvertising() {
        return advertising;
    }
	
	/**
	 * Fills every field from the JSON. `getString`, `getJSONArray` and `getInt` throw
	 * `JSONException` when a key is missing, so `id`, `title`, `selected_message`, `icon`,
	 * `situations` and `station_ids` are all required.
	 */
	@Override
	public void parse(JSONObject jsonModel) throws JSONException {
		super.parse(jsonModel);
		id = jsonModel.getString("id");
		title = jsonModel.getString("title");
        selectedMessage = jsonModel.getString("selected_message");
        icon = jsonModel.getString("icon");
		
		JSONArray situationsJSON = jsonModel.getJSONArray("situations");
		// Children are built into a local list and assigned only after the whole loop succeeds. If
		// a child fails to parse, the previous `situations` value is kept, although the string
		// fields above have already been overwritten.
		ArrayList<TargetedSituation> situations = new ArrayList<TargetedSituation>();
		
		for (int i = 0; i < situationsJSON.length(); ++i) {
			JSONObject situationJSON = situationsJSON.getJSONObject(i);
			// Each child goes through this same constructor, so nesting is parsed to whatever
			// depth the JSON has.
			TargetedSituation situation = new TargetedSituation(situationJSON);
			situations.add(situation);
		}
		
		this.situations = situations;
		
		JSONArray stationIdsJSON = jsonModel.getJSONArray("station_ids");
		ArrayList<Integer> stationIds = new ArrayList<Integer>();
		
		for (int i = 0; i < stationIdsJSON.length(); ++i) {
			Integer stationId = stationIdsJSON.getInt(i);
			stationIds.add(stationId);
		}
		
		this.stationIds = stationIds;

        // `advertising` is optional. When the key is absent the field is left untouched, which
        // means it stays null on a freshly built object.
        if (jsonModel.has("advertising")) {
            JSONObject advertisingJSON = jsonModel.getJSONObject("advertising");
            advertising = Advertising.parse(advertisingJSON);
        }
	}
	
	/**
	 * Android's `Parcelable` mechanism looks up this public static field by the name `CREATOR` to
	 * rebuild instances, using the private `Parcel` constructor.
	 */
	public static final Creator<TargetedSituation> CREATOR = new Creator<TargetedSituation>() {
		@Override
		public TargetedSituation createFromParcel(Parcel source) {
			return new TargetedSituation(source);
		}
		@Override
		public TargetedSituation[] newArray(int size) {
			return new TargetedSituation[size];
		}
	};
}
