/*
 * Shows one intermediate level of a nested situation menu: a header with the chosen situation's
 * selected message and a list of its child situations. The arguments carry the situation context,
 * the path of parent situations that led here and the current situation, and all three are read
 * back in onCreate. The child list is already inside the situation, so the data source answers at
 * once without a request. Impression and click events report the path as the parents followed by
 * the current situation.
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
import android.widget.TextView;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.model.SituationContext;
import com.ixdedex.model.TargetedSituation;
import com.ixdedex.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public final class SituationFilterLevelFragment extends ConciergeFragment<TargetedSituation> {

    public static final String ARG_SITUATION_CONTEXT = "situation-context";
    public static final String ARG_PARENT_SITUATION_LIST = "parent-situation-list";
    public static final String ARG_SITUATION = "situation";

    private Context context;

    private TargetedSituation situation;
    private SituationContext situationContext;
    private List<TargetedSituation> parentSituationList;

    public static SituationFilterLevelFragment newInstance(SituationContext situationContext,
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

        SituationFilterLevelFragment fragment = new SituationFilterLevelFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        situationContext = getArguments().getParcelable(ARG_SITUATION_CONTEXT);
        // Read from the arguments on every creation, so the path survives recreation without any
        // saved state.
        parentSituationList = getArguments().getParcelableArrayList(ARG_PARENT_SITUATION_LIST);

        situation = getArguments().getParcelable(ARG_SITUATION);

        context = new ContextWrapper(getActivity());
    }

    @Override
    protected View onCreateConciergeHeader(LayoutInflater inflater, ViewGroup container,
                                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_situation_filter_level_header,
                container, false);

        TextView selectedMessage = (TextView) rootView.findViewById(R.id.selected_message);
        selectedMessage.setText(situation.getSelectedMessage());

        return rootView;
    }

    @Override
    protected DataSource<TargetedSituation> newDataSource() {
        return new DataSource<TargetedSituation>() {
            @Override
            public void getObjects(DataSourceHandler<TargetedSituation> dataSourceHandler) {
                // Answered synchronously from the situation passed in the arguments; no request is
                // made.
                dataSourceHandler.onSuccess(situation.getSituations());
            }
        };
    }

    @Override
    protected ArrayAdapter<TargetedSituation> newArrayAdapter() {
        return new OrientationAwareAdapter<TargetedSituation>(context,
                R.integer.concierge_max_situations)
        {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Inflate the view if needed.
                if (view == null) {
                    // A card is inflated only when there is no view to recycle; a recycled view
                    // just gets the new title.
                    view = LayoutInflater.from(getContext()).inflate(
                            R.layout.view_concierge_filter_card, parent, false);
                }

                TargetedSituation situation = getItem(position);

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(situation.getTitle());

                return view;
            }
        };
    }

    @Override
    public Intent getImpressionIntent() {
        // A copy is extended so the stored parent path is not changed by repeated impressions;
        // parents [A] and current B give [A, B].
        List<TargetedSituation> parents = new ArrayList<>(parentSituationList);
        parents.add(situation);
        return Event.newTargetedSituationListImpression(situationContext, parents, objectList);
    }

    @Override
    protected Intent getClickIntent(TargetedSituation situation) {
        List<TargetedSituation> parents = new ArrayList<>(parentSituationList);
        // The parameter is the clicked child, so this.situation is needed for the current level;
        // parents [A], current B and clicked C give parents [A, B] with item C.
        parents.add(this.situation);
        return Event.newTargetedSituationClick(situationContext, parents, situation);
    }
}
