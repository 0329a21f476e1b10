/*
 * ArrayAdapter whose addAll keeps only the first items, in collection order, up to a count read
 * from an integer resource on each call.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class OrientationAwareAdapter<T> extends ArrayAdapter<T> {

    private final int mNumObjectsRes;

    public OrientationAwareAdapter(final Context context, final int numObjectsRes) {
        super(context, android.R.layout.simple_list_item_1);
        mNumObjectsRes = numObjectsRes;
    }

    @Override
    public void addAll(final Collection<? extends T> collection) {
        // only keep as many objects as the integer resource allows
        final List<T> objects = new ArrayList<T>(collection);
        final int maxObjects = getContext().getResources().getInteger(mNumObjectsRes);
        // For example, with a limit of 6, a collection of 10 items adds only the first 6, and one
        // of 4 items adds all 4; a negative limit makes subList throw.
        super.addAll(objects.subList(0, Math.min(maxObjects, objects.size())));
    }

}
