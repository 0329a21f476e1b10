/*
 * Turns four targeted-situation events (list impressions and clicks, for situations and for
 * stations) into JSON tracking documents and posts them in batches. The broadcast receiver sends
 * each intent to a handler that reads its extras and builds a document with newEventDocument.
 * addEventDocument buffers the document in eventDocuments and restarts a ten-second timer on the
 * Handler. When the timer fires, postEvents takes everything buffered and sends it with
 * TargetedSituation.track. register must run before any event, because it stores the Context that
 * postEvents passes on.
 */
package com.ixdedex.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ixdedex.Event;
import com.ixdedex.model.API;
import com.ixdedex.model.SituationContext;
import com.ixdedex.model.Station;
import com.ixdedex.model.TargetedSituation;
import com.ixdedex.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConciergeTrackingPlugin implements Plugin {

    private static final String LOG_TAG = ConciergeTrackingPlugin.class.getSimpleName();

    private Context context;
    /**
     * Actions other than the four registered ones fall through every branch and are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(LOG_TAG, "Handling intent action " + action);
            if (Event.TARGETED_SITUATION_LIST_IMPRESSION.equals(action)) handleSituationListImpression(intent);
            else if (Event.TARGETED_SITUATION_CLICK.equals(action)) handleSituationClick(intent);
            else if (Event.TARGETED_SITUATION_STATION_LIST_IMPRESSION.equals(action)) handleSituationStationListImpression(intent);
            else if (Event.TARGETED_SITUATION_STATION_CLICK.equals(action)) handleSituationStationClick(intent);
        }
    };

    /**
     * Quiet period in milliseconds (10 s) that must pass after the latest event before the buffer
     * is posted.
     */
    private final long interval = 10000;
    /**
     * Copies the buffer into a new list and then clears it, so events that arrive while the upload
     * is in flight start a new batch. On error the posted documents are only logged and are not
     * put back into the buffer.
     */
    private Runnable postEvents = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, String.format("Posting %d documents", eventDocuments.size()));
            final List<JSONObject> documents = new ArrayList<JSONObject>();
            documents.addAll(eventDocuments);
            eventDocuments.clear();
            TargetedSituation.track(context, documents, new API.ObjectResponseHandler<JSONObject>() {
                @Override
                public void onSuccess(final JSONObject content) {
                    Log.d(LOG_TAG, "Documents posted successfully");
                }

                @Override
                public void onError(final Throwable error) {
                    Log.e(LOG_TAG, "Error posting tracking documents", error);
                }
            });
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the plugin, so that
     * thread needs a Looper, and postEvents runs on it.
     */
    private Handler handler = new Handler();

    /**
     * Shared between the event handlers, which append, and postEvents, which drains.
     */
    private List<JSONObject> eventDocuments = new ArrayList<JSONObject>();

    @Override
    public void register(final Context context) {
        // Kept for postEvents, which hands it to TargetedSituation.track.
        this.context = context;
        Event.registerReceiver(receiver,
                               Event.TARGETED_SITUATION_LIST_IMPRESSION,
                               Event.TARGETED_SITUATION_CLICK,
                               Event.TARGETED_SITUATION_STATION_LIST_IMPRESSION,
                               Event.TARGETED_SITUATION_STATION_CLICK);
    }

    /**
     * Both list extras must be present: situationIdList iterates them, and a missing extra ends in
     * a NullPointerException, which the JSONException catch does not cover. A JSONException drops
     * this one event without logging.
     */
    private void handleSituationListImpression(final Intent intent) {
        final SituationContext situationContext = intent.getParcelableExtra(Event.ARG_SITUATION_CONTEXT);
        final List<TargetedSituation> parentSituationList = intent.getParcelableArrayListExtra(Event.ARG_PARENT_SITUATION_LIST);
        final List<TargetedSituation> situationList = intent.getParcelableArrayListExtra(Event.ARG_SITUATION_LIST);
        Log.d(LOG_TAG, String.format("Situation impression event. parents:%s, situations:%s", parentSituationList, situationList));
        try {
            // Situation and station impressions share the type "impression"; only the id array
            // that is filled in tells them apart.
            final JSONObject eventDocument = newEventDocument(situationContext, "impression");
            eventDocument.put("parent_situation_ids", situationIdList(parentSituationList));
            eventDocument.put("situation_ids", situationIdList(situationList));
            addEventDocument(eventDocument);
        } catch (final JSONException e) {
        }
    }

    private void handleSituationClick(final Intent intent) {
        final SituationContext situationContext = intent.getParcelableExtra(Event.ARG_SITUATION_CONTEXT);
        final List<TargetedSituation> parentSituationList = intent.getParcelableArrayListExtra(Event.ARG_PARENT_SITUATION_LIST);
        final TargetedSituation situation = intent.getParcelableExtra(Event.ARG_SITUATION);
        Log.d(LOG_TAG, String.format("Situation click event. parents:%s, situation:%s", parentSituationList, situation));
        try {
            final JSONObject eventDocument = newEventDocument(situationContext, "click");
            eventDocument.put("parent_situation_ids", situationIdList(parentSituationList));
            // The single clicked situation is wrapped in a one-element array, so click documents
            // have the same shape as impression documents.
            eventDocument.put("situation_ids", situationIdList(situation));
            addEventDocument(eventDocument);
        } catch (final JSONException e) {
        }
    }

    /**
     * Same flow as the situation impression, but it fills station_ids and leaves situation_ids as
     * the empty array set by newEventDocument.
     */
    private void handleSituationStationListImpression(final Intent intent) {
        final SituationContext situationContext = intent.getParcelableExtra(Event.ARG_SITUATION_CONTEXT);
        final List<TargetedSituation> parentSituationList = intent.getParcelableArrayListExtra(Event.ARG_PARENT_SITUATION_LIST);
        final List<Station> stationList = intent.getParcelableArrayListExtra(Event.ARG_STATION_LIST);
        Log.d(LOG_TAG, String.format("Situation station impression event. parents:%s, stations:%s", parentSituationList, stationList));
        try {
            final JSONObject eventDocument = newEventDocument(situationContext, "impression");
            eventDocument.put("parent_situation_ids", situationIdList(parentSituationList));
            eventDocument.put("station_ids", stationIdList(stationList));
            addEventDocument(eventDocument);
        } catch (final JSONException e) {
        }
    }

    private void handleSituationStationClick(final Intent intent) {
        final SituationContext situationContext = intent.getParcelableExtra(Event.ARG_SITUATION_CONTEXT);
        final List<TargetedSituation> parentSituationList = intent.getParcelableArrayListExtra(Event.ARG_PARENT_SITUATION_LIST);
        final Station station = intent.getParcelableExtra(Event.ARG_STATION);
        Log.d(LOG_TAG, String.format("Situation station click event. parents:%s, station:%s", parentSituationList, station));
        try {
            final JSONObject eventDocument = newEventDocument(situationContext, "click");
            eventDocument.put("parent_situation_ids", situationIdList(parentSituationList));
            // The single clicked station becomes a one-element station_ids array.
            eventDocument.put("station_ids", stationIdList(station));
            addEventDocument(eventDocument);
        } catch (final JSONException e) {
        }
    }

    /**
     * Works as a debounce. Removing the pending post before scheduling a new one moves the flush
     * to ten seconds after the latest event. For example, events at 0 s, 4 s and 9 s give one post
     * at 19 s carrying three documents.
     */
    private void addEventDocument(final JSONObject eventDocument) {
        handler.removeCallbacks(postEvents);
        eventDocuments.add(eventDocument);
        handler.postDelayed(postEvents, interval);
    }

    /**
     * situationContext must be non-null, and so must its period and day, because their value
     * fields are read directly.
     */
    private JSONObject situationContextToJSON(final SituationContext situationContext) throws JSONException {
        final JSONObject situationContextJSON = new JSONObject();
        situationContextJSON.put("current_date", DateUtil.toISOString(situationContext.getTime()));
        // The site name is the same constant in every document.
        situationContextJSON.put("site", "ixdedex");
        situationContextJSON.put("period", situationContext.getPeriod().value);
        situationContextJSON.put("day", situationContext.getDay().value);
        situationContextJSON.put("device", situationContext.getDevice());
        return situationContextJSON;
    }

    /**
     * Sets every id key to an empty array first, so each document always has parent_situation_ids,
     * situation_ids and station_ids; the handlers then overwrite only the keys they have.
     */
    private JSONObject newEventDocument(final SituationContext situationContext, final String eventType) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("context", situationContextToJSON(situationContext));
        json.put("type", eventType);
        // The event time is taken when the document is built, not when the batch is posted up to
        // ten seconds later.
        json.put("date_time", DateUtil.toISOString(new Date()));
        json.put("parent_situation_ids", new JSONArray());
        json.put("situation_ids", new JSONArray());
        json.put("station_ids", new JSONArray());
        return json;
    }

    /**
     * Keeps the list order; an empty list gives [].
     */
    private JSONArray situationIdList(final List<TargetedSituation> situationList) {
        final JSONArray array = new JSONArray();
        for (final TargetedSituation situation : situationList) {
            array.put(situation.getId());
        }
        return array;
    }

    /**
     * Single-item overload used by the click handlers.
     */
    private JSONArray situationIdList(final TargetedSituation situation) {
        final JSONArray array = new JSONArray();
        array.put(situation.getId());
        return array;
    }

    /**
     * Keeps the list order; an empty list gives [].
     */
    private JSONArray stationIdList(final List<Station> stationList) {
        final JSONArray array = new JSONArray();
        for (final Station station : stationList) {
            array.put(station.getId());
        }
        return array;
    }

    /**
     * Single-item overload used by the station click handler.
     */
    private JSONArray stationIdList(final Station station) {
        final JSONArray array = new JSONArray();
        array.put(station.getId());
        return array;
    }

}
