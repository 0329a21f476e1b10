/*
 * Creates and tears down the media-button receiver and the remote control client to match the
 * player's station lifecycle. A station start creates the client once and registers it with the
 * AudioManager. Each song play registers it again, and a station stop unregisters both, stops the
 * client and clears the fields. The Context stored by register is needed by every step.
 */
package com.ixdedex.plugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.ixdedex.Event;
import com.ixdedex.service.PlayerRemoteControlClient;
import com.ixdedex.service.PlayerRemoteControlReceiver;

public class RemoteControlPlugin implements Plugin {

    private static final String LOG_TAG = RemoteControlPlugin.class.getSimpleName();

    private Context context;
    private ComponentName remoteControlReceiver;
    private PlayerRemoteControlClient remoteControlClient;

    private BroadcastReceiver createReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            createClient();
        }
    };

    private BroadcastReceiver registerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            registerClient();
        }
    };

    private BroadcastReceiver destroyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            destroyClient();
        }
    };

    /**
     * The null check makes repeated station starts reuse the existing client; a new one is created
     * only after destroyClient has cleared the field.
     */
    private void createClient() {
        Log.d(LOG_TAG, "createClient, remoteControlClient:" + remoteControlClient);
        if (remoteControlClient == null) {
            this.remoteControlReceiver = new ComponentName(context, PlayerRemoteControlReceiver.class);
            final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(this.remoteControlReceiver);
            // Request code 0 and flags 0 are used, so the same broadcast PendingIntent is matched
            // each time one is created.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
            this.remoteControlClient = new PlayerRemoteControlClient(context, pendingIntent);
            this.remoteControlClient.start();
            // Registers at once so the new client is active before the first song-play event
            // arrives.
            registerClient();
        }
    }

    /**
     * Runs on every song play as well as from createClient. It uses the current fields, so it
     * depends on createClient having run since the last destroyClient.
     */
    private void registerClient() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(this.remoteControlReceiver);
        audioManager.registerRemoteControlClient(this.remoteControlClient);
    }

    private void destroyClient() {
        Log.d(LOG_TAG, "destroyClient, remoteControlClient:" + remoteControlClient);
        // Repeated stop events are ignored once the client has been cleared.
        if (this.remoteControlClient != null) {
            final AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(this.remoteControlReceiver);
            audioManager.unregisterRemoteControlClient(this.remoteControlClient);
            this.remoteControlClient.stop();
            // Clearing both fields lets the next station start build a new client.
            this.remoteControlClient = null;
            this.remoteControlReceiver = null;
        }
    }

    /**
     * Subscribes the three lifecycle receivers and then keeps the Context that createClient,
     * registerClient and destroyClient read.
     */
    public void register(final Context context) {
        Event.registerReceiver(createReceiver, Event.PLAYER_STATION_START);
        Event.registerReceiver(registerReceiver, Event.PLAYER_SONG_PLAY);
        Event.registerReceiver(destroyReceiver, Event.PLAYER_STATION_STOP);
        this.context = context;
    }

}
