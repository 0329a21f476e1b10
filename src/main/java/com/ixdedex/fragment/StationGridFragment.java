/*
 * Abstract base that gives station lists a grid layout and a StationDetailAdapter bound to the
 * activity; each subclass shown here adds only the data source that supplies the stations.
 */
package com.ixdedex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdedex.R;
import com.ixdedex.adapter.StationDetailAdapter;
import com.ixdedex.model.Station;

public abstract class StationGridFragment extends RetriableObjectListFragment<Station>
{
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_station_grid, container, false);
    }

    @Override
    protected ArrayAdapter<Station> newArrayAdapter()
    {
        return new StationDetailAdapter(getActivity());
    }
}
