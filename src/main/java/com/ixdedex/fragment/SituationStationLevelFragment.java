/*
 * Final level of the nested situation menu: it fetches the current situation's stations by id and
 * shows them as station cards in a grid. The arguments carry the situation context, the parent
 * path and the current situation, read back in onCreate. The base layout is adjusted to a grid
 * whose column count comes from resources and whose side gutters match the gaps between columns,
 * and the header shows the situation's selected message. Impression and click events report the
 * parents plus the current situation together with the shown or clicked stations.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.model.API;
import com.ixdedex.model.SituationContext;
import com.ixdedex.model.Station;
import com.ixdedex.model.TargetedSituation;
import com.ixdedex.util.CollectionUtil;
import com.ixdedex.view.StationCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the stations of a targeted situation as a grid of station cards.
 */
public final class SituationStationLevelFragment extends ConciergeFragment<Station> {
    private static final String LOG_TAG = SituationStationLevelFragment.class.getSimpleName();

    private static final String ARG_SITUATION_CONTEXT = "situation-context";
    private static final String ARG_PARENT_SITUATION_LIST = "parent-situation-list";
    private static final String ARG_SITUATION = "situation";
    private static final String ARG_STATION_LIST = "station-list";

    private Context context;

    private TargetedSituation situation;
    private SituationContext situationContext;
    private List<TargetedSituation> parentSituationList;

    public static SituationStationLevelFragment newInstance(SituationContext situationContext,
                                                            List<TargetedSituation> parentSituationList,
                                                            TargetedSituation situation)
    {
        Bundle args = new Bundle();
        args.putParcelable(ARG_SITUATION_CONTEXT, situationContext);
        // A Bundle stores parcelable lists only as ArrayList, so the parent list is converted
        // first.
        args.putParcelableArrayList(ARG_PARENT_SITUATION_LIST,
                CollectionUtil.toArrayList(parentSituationList));
        args.putParcelable(ARG_SITUATION, situation);

        SituationStationLevelFragment fragment = new SituationStationLevelFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        situationContext = getArguments().getParcelable(ARG_SITUATION_CONTEXT);
        parentSituationList = getArguments().getParcelableArrayList(ARG_PARENT_SITUATION_LIST);

        situation = getArguments().getParcelable(ARG_SITUATION);

        context = new ContextWrapper(getActivity());
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        // The base class builds the layout holding the object_list grid; this method only changes
        // its padding and columns.
        View rootView = super.onCreateContentView(inflater, container, savedInstanceState);

        int padding = getResources().getDimensionPixelOffset(
                R.dimen.concierge_station_level_item_padding);
        // Only the left and right padding change, and top and bottom keep the base layout's
        // values; the same value is used as the grid's horizontal spacing, so outer margins equal
        // the gaps between columns.
        rootView.setPadding(padding, rootView.getPaddingTop(), padding, rootView.getPaddingBottom());

        GridView gridView = (GridView) rootView.findViewById(R.id.object_list);
        // The column count comes from resources, so it can differ by screen configuration.
        gridView.setNumColumns(getResources().getInteger(R.integer.concierge_station_num_columns));
        gridView.setHorizontalSpacing(padding);

        return rootView;
    }

    @Override
    public View onCreateConciergeHeader(LayoutInflater inflater, ViewGroup container,
                                        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_situation_station_level_header, container,
                false);

        TextView selectedMessage = (TextView) view.findViewById(R.id.selected_message);
        selectedMessage.setText(situation.getSelectedMessage());

        return view;
    }

    @Override
    protected Intent getImpressionIntent() {
        List<TargetedSituation> parents = new ArrayList<>(parentSituationList);
        parents.add(situation);
        // objectList, held by the base class, is the list of stations reported with the extended
        // path.
        return Event.newTargetedSituationStationListImpression(situationContext, parents,
                objectList);
    }

    @Override
    protected Intent getClickIntent(Station station) {
        // A copy keeps the stored parent path unchanged; parents [A], current B and clicked
        // station S give parents [A, B] with S.
        List<TargetedSituation> parentList = new ArrayList<>(parentSituationList);
        parentList.add(situation);
        return Event.newTargetedSituationStationClick(situationContext, parentList, station);
    }

    @Override
    protected DataSource<Station> newDataSource() {
        return new DataSource<Station>() {
            @Override
            public void getObjects(final DataSourceHandler<Station> handler) {
                // Stations are requested by the ids stored in the situation, and results and
                // errors pass straight to the base class handler.
                Station.getMulti(context, situation.getStationIds(),
                        new API.ListResponseHandler<Station>() {
                    @Override
                    public void onSuccess(List<Station> objects) {
                        handler.onSuccess(objects);
                    }

                    @Override
                    public void onError(Throwable exception) {
                        handler.onError(exception);
                    }
                });
            }
        };
    }

    @Override
    protected ArrayAdapter<Station> newArrayAdapter() {
        // getView is overridden, so items are StationCards rather than the passed layout resource.
        return new ArrayAdapter<Station>(context,
                android.R.layout.simple_list_item_1)
        {
            @Override
            public View getView(int position, View stationCard, ViewGroup parent) {
                // Inflate the view if needed.
                if (stationCard == null) {
                    // A card is created only when there is no recycled view; a recycled card is
                    // rebound to the new station below.
                    stationCard = new StationCard(getContext(), null);
                }

                // Bind the station to the card.
                ((StationCard) stationCard).setStation(getItem(position));

                return stationCard;
            }
        };
    }
}
