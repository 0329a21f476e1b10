/*
 * Row view for station search results: the constructor inflates its layout into this FrameLayout
 * and finds the name text view, and setStation stores the station and shows its name.
 */
package com.ixdedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixdedex.R;
import com.ixdedex.model.Station;

public class StationSearchView extends FrameLayout {
    private Station station;

    private TextView nameView;

    public StationSearchView(Context context) {
        this(context, null);
    }

    public StationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_station_search, this, true);

        nameView = (TextView) findViewById(R.id.name);
    }

    public void setStation(Station station) {
        this.station = station;
        // A null station throws here, because getName is called on it directly.
        nameView.setText(station.getName());
    }
}
