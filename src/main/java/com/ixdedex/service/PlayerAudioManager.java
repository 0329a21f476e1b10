package com.ixdedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ixdedex.player.PlayerManager;

/**
 * Holds the audio focus for the player: pauses when another app takes the focus or the audio is
 * about to come out of the speaker (headphones unplugged), and lowers the volume while another app
 * may play over it.
 */
public class PlayerAudioManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * While ducked, the volume is a fifth of what it was, e.g. 0.5 drops to 0.1.
     */
    private static final float DUCK_VOLUME_FACTOR = 0.2f;

    private final PlayerService service;
    private final PlayerManager manager;
    private final AudioManager audioManager;

    private boolean started;
    private boolean ducked;
    /**
     * Holds a value only while ducked is true; restoreVolume writes it back once and clears
     * ducked.
     */
    private float volumeBeforeDuck;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the sound plays elsewhere (a cast device), unplugging headphones changes nothing.
            if (manager.outputIsLocal()) {
                service.pause();
            }
        }
    };

    public PlayerAudioManager(PlayerService service, PlayerManager manager) {
        this.service = service;
        this.manager = manager;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        // Repeat calls register the receiver only once. stop() unregisters only after a start(),
        // since unregistering a receiver that is not registered throws.
        if (!started) {
            service.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            started = true;
        }
    }

    public void stop() {
        if (started) {
            // Cleared first so that onAudioFocusChange ignores any focus change arriving during or
            // after teardown.
            started = false;
            service.unregisterReceiver(noisyReceiver);
            audioManager.abandonAudioFocus(this);
            restoreVolume();
        }
    }

    /**
     * Asks for lasting audio focus on the music stream; playback may start only when granted.
     */
    public boolean acquireAudioFocus() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // After stop(), late focus callbacks must neither pause nor change the volume.
        if (!started) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                restoreVolume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The volume is restored before pausing, so a later play resumes at the full
                // volume rather than the ducked one.
                restoreVolume();
                service.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only the first duck saves the volume; saving on a second duck would keep the
                // lowered value for good. Remote output is left alone.
                if (!ducked && manager.outputIsLocal()) {
                    volumeBeforeDuck = manager.getVolume();
                    manager.setVolume(volumeBeforeDuck * DUCK_VOLUME_FACTOR);
                    ducked = true;
                }
                break;
        }
    }

    private void restoreVolume() {
        if (ducked) {
            manager.setVolume(volumeBeforeDuck);
            ducked = false;
        }
    }
}
