/*
 * Logs the steps of the Google linking prompt (impression, affirmative or dismissive click, link
 * success or failure) as JSON documents and posts them in batches. Every registered action goes
 * through one handler, which builds a document from the intent extras. The documents are buffered
 * and sent with GoogleLinkingLog.track ten seconds after the latest event, using the same debounce
 * as the situation tracking plugin. register must run first, because it stores the Context that
 * postEvents uses.
 */
package com.ixdedex.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ixdedex.Event;
import com.ixdedex.model.API;
import com.ixdedex.model.GoogleLinkingLog;
import com.ixdedex.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLinkingTrackingPlugin implements Plugin {

    private static final String LOG_TAG = GoogleLinkingTrackingPlugin.class.getSimpleName();

    /**
     * Maps each registered intent action to the event name written into the document. The receiver
     * subscribes to exactly these five actions.
     */
    private static final Map<String, String> eventMap = new HashMap<String, String>();
    static {
        eventMap.put(Event.GOOGLE_LINKING_IMPRESSION, "impression");
        eventMap.put(Event.GOOGLE_LINKING_CLICK_AFFIRMATIVE, "click:affirmative");
        eventMap.put(Event.GOOGLE_LINKING_CLICK_DISMISSIVE, "click:dismissive");
        eventMap.put(Event.GOOGLE_LINKING_LINK_SUCCESS, "link:succeeded");
        eventMap.put(Event.GOOGLE_LINKING_LINK_FAILURE, "link:failed");
    }

    private Context context;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(LOG_TAG, "Handling intent action " + action);
            // No action check is needed here, because each registered action has an entry in
            // eventMap.
            handleLogEvent(intent);
        }
    };

    /**
     * Quiet period in milliseconds (10 s) after the latest event before the buffer is posted.
     */
    private final long interval = 10000;
    private Runnable postEvents = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, String.format("Posting %d documents", eventDocuments.size()));
            final List<JSONObject> documents = new ArrayList<JSONObject>();
            documents.addAll(eventDocuments);
            eventDocuments.clear();
            // The documents are removed from the buffer before this call, so a failed post is only
            // logged.
            GoogleLinkingLog.track(context, documents, new API.ObjectResponseHandler<JSONObject>() {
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
    private Handler handler = new Handler();

    private List<JSONObject> eventDocuments = new ArrayList<JSONObject>();

    @Override
    public void register(final Context context) {
        this.context = context;
        Event.registerReceiver(receiver,
                               Event.GOOGLE_LINKING_IMPRESSION,
                               Event.GOOGLE_LINKING_CLICK_AFFIRMATIVE,
                               Event.GOOGLE_LINKING_CLICK_DISMISSIVE,
                               Event.GOOGLE_LINKING_LINK_SUCCESS,
                               Event.GOOGLE_LINKING_LINK_FAILURE);
    }

    /**
     * A JSONException drops this one event without logging.
     */
    private void handleLogEvent(final Intent intent) {
        try {
            final JSONObject eventDocument = newEventDocument(intent);
            addEventDocument(eventDocument);
        } catch (final JSONException e) {
        }
    }

    /**
     * Each new event cancels the pending post and schedules it again, so a burst of events goes
     * out as a single batch ten seconds after the last one.
     */
    private void addEventDocument(final JSONObject eventDocument) {
        handler.removeCallbacks(postEvents);
        eventDocuments.add(eventDocument);
        handler.postDelayed(postEvents, interval);
    }

    private JSONObject newEventDocument(final Intent intent) throws JSONException {
        final JSONObject json = new JSONObject();

        // Event
        final String event = eventMap.get(intent.getAction());
        // With org.json, putting a null value removes the key, so an unmapped action would give a
        // document without an "event" field.
        json.put("event", event);

        // Other attributes
        json.put("date_time", DateUtil.toISOString(new Date()));
        // A missing string extra is null, so mode, like pcampaign_id below, is simply left out of
        // the document.
        json.put("mode", intent.getStringExtra(Event.ARG_GOOGLE_LINKING_MODE));
        // Defaults to false when the intent has no linked flag.
        json.put("is_linked_to_google", intent.getBooleanExtra(Event.ARG_GOOGLE_LINKING_IS_LINKED, false));
        json.put("pcampaign_id", intent.getStringExtra(Event.ARG_GOOGLE_LINKING_PCAMPAIGN_ID));

        return json;
    }

}
