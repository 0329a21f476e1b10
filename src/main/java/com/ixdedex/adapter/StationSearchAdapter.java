package com.ixdedex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdedex.model.Station;
import com.ixdedex.view.StationSearchView;

/**
 * Station search results, one StationSearchView row per station.
 */
public class StationSearchAdapter extends ArrayAdapter<Station> {

    public StationSearchAdapter(Context context) {
        // The layout is never inflated: getView builds its own rows.
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this adapter's own rows come back for reuse.
        StationSearchView view = (StationSearchView) convertView;
        if (view == null) {
            view = new StationSearchView(getContext());
        }
        // Recycled rows still hold the previous station, so every row is bound again.
        view.setStation(getItem(position));
        return view;
    }
}
