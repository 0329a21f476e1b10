/*
 * Menu action that opens ArtistActivity for the song's artist, offered only while the song has an
 * artist.
 */
package com.ixdedex.action;

import android.content.Context;

import com.ixdedex.activity.ArtistActivity;
import com.ixdedex.model.Song;

/**
 * Opens the artist screen of the song's artist.
 */
public class ArtistSongAction extends Action {
    private final Song song;

    public ArtistSongAction(Context context, Song song) {
        super(context);
        this.song = song;
    }

    @Override
    public boolean isSupported() {
        return song.getArtist() != null;
    }

    @Override
    public void performAction() {
        // Calls the context directly, so unlike the guarded helper a missing activity is not
        // caught here.
        context.startActivity(ArtistActivity.newIntent(context, song.getArtist()));
    }
}
