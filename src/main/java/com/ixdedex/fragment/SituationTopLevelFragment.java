/*
 * Shows a header and a list of cards for the situations targeted to a day-and-period context that
 * is passed in the fragment arguments. newInstance parcels that context, and onCreate reads it
 * back and wraps the activity in a ContextWrapper before it calls super.onCreate, so both fields
 * are already set should the superclass reach the overridden hooks from there. The data source
 * asks TargetedSituation.getTargeted for up to the configured maximum and passes the result or
 * error straight to the superclass handler. Each card shows a title and, through Picasso, an icon,
 * and impression and click events carry the same situation context.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.model.API;
import com.ixdedex.model.SituationContext;
import com.ixdedex.model.TargetedSituation;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public final class SituationTopLevelFragment extends ConciergeFragment<TargetedSituation>
{
    /**
     * Argument key under which newInstance stores the SituationContext that onCreate reads back.
     */
    public static final String ARG_SITUATION_CONTEXT = "situation-context";
    private static final String TAG = SituationTopLevelFragment.class.getSimpleName();

    public static SituationTopLevelFragment newInstance(SituationContext context)
    {
        Bundle args = new Bundle();
        // Fragment arguments are kept by the framework when the fragment is recreated, so the
        // context comes back without extra saved state.
        args.putParcelable(ARG_SITUATION_CONTEXT, context);
        SituationTopLevelFragment fragment = new SituationTopLevelFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private SituationContext situationContext;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // getArguments() is null if the fragment was built without newInstance, and this line then
        // throws a NullPointerException.
        situationContext = getArguments().getParcelable(ARG_SITUATION_CONTEXT);
        context = new ContextWrapper(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateConciergeHeader(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_situation_top_level_header, container, false);

        TextView contextTextView = (TextView)view.findViewById(R.id.title_context);
        // The format string receives two arguments, the day label first and the period label
        // second.
        contextTextView.setText(context.getString(R.string.concierge_title_context_format, situationContext.getDay().label, situationContext.getPeriod().label));

        TextView actionTextView = (TextView)view.findViewById(R.id.title_action);
        actionTextView.setText(context.getString(R.string.concierge_title_action));

        return view;
    }

    @Override
    protected void doLoad()
    {
        // Clears the inherited list before reloading, so the previous results are not kept and
        // getImpressionIntent does not report them for the new load.
        objectList = null;
        
        super.doLoad();
    }

    @Override
    protected DataSource<TargetedSituation> newDataSource()
    {
        return new DataSource<TargetedSituation>()
        {
            @Override
            public void getObjects(final DataSourceHandler<TargetedSituation> handler)
            {
                // Resolves the integer resource to its value here, while the adapter below
                // receives only the resource id.
                int maxSituations = getResources().getInteger(R.integer.concierge_max_situations);

                TargetedSituation.getTargeted(context, situationContext, maxSituations, 3, new API.ListResponseHandler<TargetedSituation>()
                {
                    @Override
                    public void onSuccess(List<TargetedSituation> objects)
                    {
                        handler.onSuccess(objects);
                    }

                    @Override
                    public void onError(Throwable exception)
                    {
                        handler.onError(exception);
                    }
                });
            }
        };
    }

    @Override
    protected ArrayAdapter<TargetedSituation> newArrayAdapter()
    {
        return new OrientationAwareAdapter<TargetedSituation>(context, R.integer.concierge_max_situations)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;

                // Inflates a card only when there is no view to recycle; with a null root the
                // attachToRoot flag has no effect, and the inflated card itself is returned.
                if (view == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.view_concierge_situation_card, null, true);
                }

                TargetedSituation situation = getItem(position);

                TextView titleTextView = (TextView)view.findViewById(R.id.title);
                titleTextView.setText(situation.getTitle());

                ImageView imageView = (ImageView)view.findViewById(R.id.image);
                // Without an icon URL any pending load is cancelled and the image cleared, so a
                // recycled card does not keep the previous situation's icon.
                if (situation.hasIconUrl())
                {
                    Picasso.with(view.getContext()).load(situation.getIconUrl()).into(imageView);
                }
                else
                {
                    Picasso.with(view.getContext()).cancelRequest(imageView);
                    imageView.setImageDrawable(null);
                }

                return view;
            }
        };
    }

    @Override
    protected Intent getImpressionIntent()
    {
        // Reads objectList directly, so this can be null if it runs after doLoad cleared the list
        // and before the new results arrive.
        return Event.newTargetedSituationListImpression(situationContext, Collections.<TargetedSituation>emptyList(), objectList);
    }

    @Override
    protected Intent getClickIntent(TargetedSituation situation)
    {
        // Uses the same empty list as the impression event, with the clicked situation in place of
        // the whole list.
        return Event.newTargetedSituationClick(situationContext, Collections.<TargetedSituation>emptyList(), situation);
    }
}
