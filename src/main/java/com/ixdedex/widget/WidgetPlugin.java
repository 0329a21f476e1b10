package com.ixdedex.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ad60.ixdedex.widget.IxdedexWidgetProvider;
import com.ixdedex.Event;
import com.ixdedex.plugin.Plugin;

/**
 * Plugin that refreshes every home screen widget whenever a listed player event fires.
 */
public class WidgetPlugin implements Plugin {

    private BroadcastReceiver updateReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IxdedexWidgetProvider.updateAll(context);
            }
        };

    public WidgetPlugin() {
    }

    @Override
    public void register(Context context) {
        // Each action below triggers a full widget update; a player event missing from this list
        // leaves the widget showing stale state.
        Event.registerReceiver(updateReceiver,
            "com.ixdedex.event.player.station.start",
            "com.ixdedex.event.player.station.stop",
            "com.ixdedex.event.player.station.fetch-next-start",
            "com.ixdedex.event.player.station.fetch-next-success",
            "com.ixdedex.event.player.station.fetch-next-error",
            "com.ixdedex.event.player.station.can-call-next-change",
            "com.ixdedex.event.player.song.prepare",
            "com.ixdedex.event.player.song.start",
            "com.ixdedex.event.player.song.error",
            "com.ixdedex.event.player.song.play",
            "com.ixdedex.event.player.song.pause");
    }
}
