package com.ixdedex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdedex.model.Station;
import com.ixdedex.view.StationCard;

/**
 * Station grid, one StationCard (image, name and description) per station.
 */
public class StationDetailAdapter extends ArrayAdapter<Station> {

    public StationDetailAdapter(Context context) {
        // The layout is never inflated: getView builds its own rows.
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this adapter's own rows come back for reuse.
        StationCard view = (StationCard) convertView;
        if (view == null) {
            // Built in code, so no XML attributes are passed.
            view = new StationCard(getContext(), null);
        }
        // Recycled cards still hold the previous station, so every card is bound again.
        view.setStation(getItem(position));
        return view;
    }
}
