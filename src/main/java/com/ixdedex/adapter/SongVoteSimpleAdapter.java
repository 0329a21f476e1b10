package com.ixdedex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdedex.model.SongVote;
import com.ixdedex.view.SongVoteSimpleView;

/**
 * Song votes, one SongVoteSimpleView row (with its action menu) per vote.
 */
public class SongVoteSimpleAdapter extends ArrayAdapter<SongVote> {

    public SongVoteSimpleAdapter(Context context) {
        // The layout is never inflated: getView builds its own rows.
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this adapter's own rows come back for reuse.
        SongVoteSimpleView view = (SongVoteSimpleView) convertView;
        // The list passes no row the first time, so a new view is built.
        if (view == null) {
            view = new SongVoteSimpleView(getContext());
        }
        // Recycled rows still hold the previous vote and menu state, so every row is bound again.
        view.setSongVote(getItem(position));
        return view;
    }
}
