package com.ixdedex.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdedex.model.Song;

/**
 * Opens a Google Play music search for the song's artist and title.
 */
public class GooglePurchaseSongAction extends Action {

    /**
     * Where the item was shown: the action bar button or the overflow menu.
     */
    public enum Source {
        ACTION_BAR,
        OVERFLOW
    }

    private final Song song;

    /**
     * Both sources open the same search.
     */
    public GooglePurchaseSongAction(Context context, Song song, Source source) {
        // The source is not stored, so it changes nothing about the action.
        super(context);
        this.song = song;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void performAction() {
        String query = song.getArtist().getName() + " " + song.getTitle();
        // The market scheme opens the Play Store search, and c=music limits it to music. Without a
        // store app, nothing happens.
        Uri uri = Uri.parse("market://search?q=" + Uri.encode(query) + "&c=music");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
