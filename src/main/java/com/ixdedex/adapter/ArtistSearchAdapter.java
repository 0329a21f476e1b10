package com.ixdedex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdedex.model.Artist;
import com.ixdedex.view.ArtistSearchView;

/**
 * Artist search results, one ArtistSearchView row per artist.
 */
public class ArtistSearchAdapter extends ArrayAdapter<Artist> {

    public ArtistSearchAdapter(Context context) {
        // The layout is never inflated: getView builds its own rows.
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this adapter's own rows come back for reuse.
        ArtistSearchView view = (ArtistSearchView) convertView;
        if (view == null) {
            view = new ArtistSearchView(getContext());
        }
        // Recycled rows still hold the previous artist, so every row is bound again.
        view.setArtist(getItem(position));
        return view;
    }
}
