/*
 * Opens the song's YouTube watch page in any app that handles the link, and is offered only while
 * the song has a YouTube id.
 */
package com.ixdedex.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdedex.model.Song;

/**
 * Opens the song's video; supported only when the song carries a YouTube id.
 */
public class YouTubeSongAction extends Action {
    private final Song song;

    public YouTubeSongAction(Context context, Song song) {
        super(context);
        this.song = song;
    }

    @Override
    public boolean isSupported() {
        return song.getYouTubeId() != null;
    }

    @Override
    public void performAction() {
        // The id is encoded so it stays one query value.
        Uri uri = Uri.parse("http://www.youtube.com/watch?v=" + Uri.encode(song.getYouTubeId()));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
