/*
 * Shows one artist's name in a layout inflated into this FrameLayout. The name TextView is looked
 * up once in the constructor, and setArtist then updates it.
 */
package com.ixdedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdedex.R;
import com.ixdedex.model.Artist;

public class ArtistSearchView extends FrameLayout {
    private TextView nameView;
    private Artist artist;

    public ArtistSearchView(Context context) {
        this(context, null);
    }

    public ArtistSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout's views directly as children of this view,
        // which is what lets findViewById find the name view next.
        inflater.inflate(R.layout.view_artist_search, this, true);

        nameView = (TextView) findViewById(R.id.name);
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
        // Calls getName directly, so the artist must not be null.
        nameView.setText(artist.getName());
    }
}
