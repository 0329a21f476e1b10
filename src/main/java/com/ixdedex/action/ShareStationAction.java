package com.ixdedex.action;

import android.content.Context;
import android.content.Intent;

import com.ixdedex.R;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;

/**
 * Shares a text naming the station, and the song when one is known, through the system chooser.
 */
public class ShareStationAction extends Action {
    private final Station station;
    private final Song song;

    /**
     * Either may be null; without a station the action is not supported.
     */
    public ShareStationAction(Context context, Station station, Song song) {
        super(context);
        this.station = station;
        this.song = song;
    }

    @Override
    public boolean isSupported() {
        return station != null;
    }

    @Override
    public void performAction() {
        // Call this only when supported, since the station is read unconditionally.
        String text;
        if (song != null) {
            // The format arguments are title, artist, station name and URL, in that order. The
            // song is expected to have an artist.
            text = context.getString(R.string.share_station_song_text, song.getTitle(),
                    song.getArtist().getName(), station.getName(), station.getUrl());
        } else {
            text = context.getString(R.string.share_station_text, station.getName(), station.getUrl());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is used by apps that have one, such as e-mail.
        intent.putExtra(Intent.EXTRA_SUBJECT, station.getName());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is shown every time, even when the user has set a default sharing app.
        startActivity(Intent.createChooser(intent, context.getString(R.string.share_station_title)));
    }
}
