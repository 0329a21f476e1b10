/*
 * Fits situation search results into the platform's one-line text layout, showing each result's
 * title.
 */
package com.ixdedex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixdedex.model.SituationSearchResult;

/**
 * Situation search results, one plain text row with each result's title.
 */
public class SituationSearchResultListAdapter extends ArrayAdapter<SituationSearchResult> {

    public SituationSearchResultListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent inflates or reuses simple_list_item_1, whose root is a TextView, and fills it
        // with the item's toString, which the title then replaces.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
