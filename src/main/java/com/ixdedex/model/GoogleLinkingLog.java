/*
 * Sends a batch of event documents to the link/google/log route as one JSON POST body of the form
 * {"events": [...]}. The server's JSON reply or any error goes to the given handler.
 */
package com.ixdedex.model;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLinkingLog {

    public static void track(Context context, final List<JSONObject> eventList, final API.ObjectResponseHandler<JSONObject> handler) {

        JSONObject trackDocument;
        try {
            trackDocument = new JSONObject();
            JSONArray eventArray = new JSONArray();
            // Events keep their list order; an empty list sends an empty array.
            for (JSONObject eventDocument : eventList) {
                eventArray.put(eventDocument);
            }
            trackDocument.put("events", eventArray);
        } catch (JSONException ex) {
            // A failure while building the body is reported without sending a request.
            handler.onError(ex);
            return;
        }

        Client.post(context, "link/google/log", trackDocument, new Client.ObjectResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                handler.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable throwable, String responseBody) {
                handler.onError(throwable);
            }
        });
    }

}
