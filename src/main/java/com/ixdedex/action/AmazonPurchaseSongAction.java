/*
 * Builds an Amazon digital-music search link from the song's artist name and title and hands it to
 * any app that views web links; the action is always offered.
 */
package com.ixdedex.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdedex.model.Song;

/**
 * Opens an Amazon MP3 search for the song's artist and title.
 */
public class AmazonPurchaseSongAction extends Action {
    private final Song song;

    public AmazonPurchaseSongAction(Context context, Song song) {
        super(context);
        this.song = song;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void performAction() {
        // Artist and title are joined by one space and encoded as a single query value, spaces
        // becoming %20.
        String query = song.getArtist().getName() + " " + song.getTitle();
        Uri uri = Uri.parse("http://www.amazon.com/s/?url=search-alias%3Ddigital-music&field-keywords="
                + Uri.encode(query));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
