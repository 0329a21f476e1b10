/*
 * Keeps the app's widgets refreshed as playback changes. register subscribes one receiver to a set
 * of player station and song events through Event, and each delivered event triggers
 * IxdedexWidgetProvider.updateAll.
 */
package com.ixdedex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ad60.ixdedex.widget.IxdedexWidgetProvider;
import com.ixdedex.Event;
import com.ixdedex.plugin.Plugin;

public class WidgetPlugin implements Plugin {

    private BroadcastReceiver updateReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's contents are not inspected, so any registered event causes the same
                // full refresh.
                IxdedexWidgetProvider.updateAll(context);
            }
        };

    public WidgetPlugin() {
    }

    @Override
    public void register(Context context) {
        // The list covers station start and stop, fetching the next item, changes in whether next
        // is allowed, and song state, so the widget controls are updated after each of these.
        Event.registerReceiver(updateReceiver,
            Event.PLAYER_STATION_START,
            Event.PLAYER_STATION_STOP,
            Event.PLAYER_STATION_FETCH_NEXT_START,
            Event.PLAYER_STATION_FETCH_NEXT_SUCCESS,
            Event.PLAYER_STATION_FETCH_NEXT_ERROR,
            Event.PLAYER_STATION_CAN_CALL_NEXT_CHANGE,
            Event.PLAYER_SONG_PREPARE,
            Event.PLAYER_SONG_START,
            Event.PLAYER_SONG_ERROR,
            Event.PLAYER_SONG_PLAY,
            Event.PLAYER_SONG_PAUSE);
    }
}
