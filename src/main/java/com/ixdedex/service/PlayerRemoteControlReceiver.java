/*
 * Turns media button broadcasts into calls on the running PlayerService, which it looks up through
 * getInstance() on every press.
 */
package com.ixdedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Passes media button presses (headset, lock screen, remote controls) to the running player.
 */
public class PlayerRemoteControlReceiver extends BroadcastReceiver {

    public PlayerRemoteControlReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        PlayerService player = PlayerService.getInstance();
        // Only key-down events act, so a press and its release count once. With no key event or no
        // running service, the press is dropped.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || player == null) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // Play-pause and the headset button both toggle on the current playing state.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Next is ignored when the service does not allow it, matching the next flag that
                // the remote control client advertises.
                if (player.canCallNext()) {
                    player.next();
                }
                break;
        }
    }
}
