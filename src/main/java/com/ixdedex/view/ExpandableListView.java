package com.ixdedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that, when expanded, measures itself at the full height of all its rows instead of
 * scrolling, so it can sit inside a ScrollView.
 */
public class ExpandableListView extends ListView {
    private boolean expand = false;

    public ExpandableListView(Context context) {
        super(context);
    }

    public ExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
        // Measures again at once under the new mode.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expand) {
            // An AT_MOST bound this large makes ListView add up the height of every row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
