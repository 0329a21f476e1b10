/*
 * Wraps a list so that position 0 shows a caption string and the data items follow, shifted down
 * by one. getCount adds one for the caption. getItem returns the caption at 0, and getDataItem
 * returns null at 0. Every mutating method and getPosition throw UnsupportedOperationException, so
 * the list can't change through this adapter.
 */
package com.ixdedex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

public final class CaptionAdapter<T> extends ArrayAdapter<Object> {
    private final String mCaption;

    public CaptionAdapter(Context context, int resource, List<T> objects, String caption) {
        // The raw List cast lets a List<T> be passed where ArrayAdapter<Object> expects a
        // List<Object>.
        super(context, resource, (List) objects);
        mCaption = caption;
    }

    public T getDataItem(int position) {
        T item;
        if (position == 0) {
            item = null;
        } else {
            // The position is shifted past the caption row, so position 3 reads index 2 of the
            // backing list.
            item = (T) super.getItem(position - 1);
        }
        return item;
    }

    @Override
    public Object getItem(int position) {
        Object item;
        if (position == 0) {
            item = mCaption;
        } else {
            item = getDataItem(position);
        }
        return item;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public void add(Object object) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void addAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void addAll(Object... items) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insert(Object object, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPosition(Object item) {
        throw new UnsupportedOperationException();
    }
}
