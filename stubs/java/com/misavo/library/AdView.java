// Stand-in for the misavo video ad SDK (com.misavo.library), which no package registry serves.
// Only the members the app calls are written here; no video is fetched or played.
package com.misavo.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.misavo.library.events.VPAIDAdErrorEvent;
import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory video ad view. initAd reports "AdLoaded" (or "AdError" without an "LR_PUBLISHER_ID"),
 * startAd reports "AdStarted" and, when the 15 second ad has played, "AdStopped" (or "AdError" if
 * not loaded). A click while the ad plays reports "AdClickThru". Every event is posted on the main
 * looper to the listeners registered for its type.
 */
public class AdView extends FrameLayout {
    private static final String LOG_TAG = AdView.class.getSimpleName();
    private static final long AD_LENGTH_MILLIS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<VPAIDEventListener>> listeners = new HashMap<String, List<VPAIDEventListener>>();
    private boolean debug;
    private boolean loaded;
    private boolean playing;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Logs every event dispatched when on.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void addEventListener(String type, VPAIDEventListener listener) {
        List<VPAIDEventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<VPAIDEventListener>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public void initAd(Map<String, String> params) {
        final String publisherId = params.get("LR_PUBLISHER_ID");
        loaded = publisherId != null && publisherId.length() > 0;
        post(loaded ? new VPAIDEvent("AdLoaded") : new VPAIDAdErrorEvent());
    }

    public void startAd() {
        if (!loaded) {
            post(new VPAIDAdErrorEvent());
            return;
        }
        loaded = false;
        playing = true;
        post(new VPAIDEvent("AdStarted"));
        post(new VPAIDEvent("AdStopped"), AD_LENGTH_MILLIS);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (playing) {
            post(new VPAIDEvent("AdClickThru"));
        }
        return true;
    }

    private void post(VPAIDEvent event) {
        post(event, 0);
    }

    private void post(final VPAIDEvent event, long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ("AdStopped".equals(event.getType())) {
                    playing = false;
                }
                if (debug) {
                    Log.d(LOG_TAG, "event " + event.getType());
                }
                final List<VPAIDEventListener> list = listeners.get(event.getType());
                if (list != null) {
                    for (VPAIDEventListener listener : new ArrayList<VPAIDEventListener>(list)) {
                        listener.onEvent(event);
                    }
                }
            }
        }, delayMillis);
    }
}
