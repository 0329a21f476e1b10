/*
 * Builds the widget's RemoteViews from the running player service's state and pushes the same
 * views to every placed widget. Both the system's onUpdate and the app's updateAll go through
 * buildViews, so either refresh draws identical content. Without a player service the widget shows
 * the app name and a prompt, hides all controls and opens MainActivity on a tap. With one, it
 * shows the song or station, shows play or pause by the playing state, and wires each button to a
 * WidgetReceiver broadcast for the current station.
 */
package com.ad60.ixdedex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ixdedex.R;
import com.ixdedex.activity.MainActivity;
import com.ixdedex.activity.PlayerActivity;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;
import com.ixdedex.service.PlayerService;
import com.ixdedex.util.ErrorUtil;
import com.ixdedex.widget.WidgetReceiver;

/**
 * Home screen widget showing what the player plays, with play, pause and next buttons; a tap
 * elsewhere opens the app.
 */
public class IxdedexWidgetProvider extends AppWidgetProvider {

    /**
     * Request code for the tap-to-open pending intent; with FLAG_UPDATE_CURRENT, rebuilding the
     * widget refreshes a matching existing pending intent instead of adding another.
     */
    private static final int REQUEST_OPEN = 2;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id in the batch gets the same views, since the content depends only on the player,
        // not on the widget.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    /**
     * Redraws every placed widget from the player's current state.
     */
    public static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only widgets of this provider are returned; with none placed, nothing is built.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, IxdedexWidgetProvider.class));
        if (ids != null && ids.length > 0) {
            appWidgetManager.updateAppWidget(ids, buildViews(context));
        }
    }

    private static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ixdedex);
        // A null instance means there is no player to show, which selects the prompt layout below.
        PlayerService player = PlayerService.getInstance();

        if (player == null) {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.widget_subtitle, context.getString(R.string.player_widget_prompt));
            // No controls while there is nothing to control.
            views.setViewVisibility(R.id.widget_play, View.GONE);
            views.setViewVisibility(R.id.widget_pause, View.GONE);
            views.setViewVisibility(R.id.widget_next, View.GONE);
            views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, REQUEST_OPEN, MainActivity.newIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
            return views;
        }

        // The station fills the title before a song arrives and keys every button and open intent
        // below.
        Station station = player.getStation();
        Song song = player.getSong();
        // Before the first song, the subtitle shows the fetch error if one is pending, otherwise
        // the loading text.
        if (song != null) {
            views.setTextViewText(R.id.widget_title, song.getTitle());
            views.setTextViewText(R.id.widget_subtitle, song.getArtist().getName());
        } else {
            views.setTextViewText(R.id.widget_title, station.getName());
            views.setTextViewText(R.id.widget_subtitle, player.hasFetchNextError()
                ? ErrorUtil.getUserMessage(context, player.getFetchNextError())
                : context.getString(R.string.player_loading));
        }

        boolean playing = player.isPlaying();
        // Exactly one of play and pause is visible: playing true hides play and shows pause, false
        // does the reverse.
        views.setViewVisibility(R.id.widget_play, playing ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_pause, playing ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_next, View.VISIBLE);
        // Next stays visible but is disabled while canCallNext is false.
        views.setBoolean(R.id.widget_next, "setEnabled", player.canCallNext());

        views.setOnClickPendingIntent(R.id.widget_play, broadcast(context, WidgetReceiver.newPlayIntentForPlayer(context, station)));
        views.setOnClickPendingIntent(R.id.widget_pause, broadcast(context, WidgetReceiver.newPauseIntentForPlayer(context, station)));
        views.setOnClickPendingIntent(R.id.widget_next, broadcast(context, WidgetReceiver.newNextIntentForPlayer(context, station)));

        // FLAG_ACTIVITY_NEW_TASK is required because the launcher starts the activity outside any
        // task of the app.
        Intent open = PlayerActivity.newAutoStartIntent(context, station).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_root,
            PendingIntent.getActivity(context, REQUEST_OPEN, open, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    private static PendingIntent broadcast(Context context, Intent intent) {
        // All three buttons share request code 0, so they remain separate pending intents only as
        // far as their intents differ in action, data or component; extras alone would not tell
        // them apart.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
