/*
 * List fragment built on RetriableFragment. It loads Parcelable objects through a DataSource the
 * subclass provides, shows them with an ArrayAdapter, and reports taps to an OnClickListener. A
 * loaded list is kept in objectList and saved in the instance state, so after recreation doLoad
 * skips the data source and reports success at once. The hosting activity becomes the click
 * listener when it implements OnClickListener, and setOnClickListener can set one directly. With
 * ARG_EXPAND true, the list view must be an ExpandableListView, or onCreateView throws.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ixdedex.R;
import com.ixdedex.view.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

public abstract class RetriableObjectListFragment<T extends Parcelable> extends RetriableFragment {
    public static final String ARG_EXPAND = "com.ixdedex.expand";

    private static String LOG_TAG = RetriableObjectListFragment.class.getSimpleName();
    private static String ARG_OBJECT_LIST = "com.ixdedex.object-list";

    private AdapterView adapterView;
    private View emptyView;
    protected ArrayList<T> objectList;
    private ArrayAdapter<T> arrayAdapter;
    private DataSource<T> dataSource;
    private OnClickListener<T> onClickListener;

    /**
     * Implementations report their result through handler.onSuccess or handler.onError.
     */
    public interface DataSource<T> {
        void getObjects(DataSourceHandler<T> handler);
    }

    public interface DataSourceHandler<T> {
        void onSuccess(List<T> objectList);

        void onError(Throwable error);
    }

    public interface OnClickListener<T> {
        void onClick(Fragment fragment, T object);
    }

    public void setOnClickListener(OnClickListener<T> onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement OnClickListener leaves any listener already set
            // in place. The cast checks only the interface, not T.
            onClickListener = (OnClickListener<T>) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        adapterView = (AdapterView) view.findViewById(R.id.object_list);
        // getArguments() must be non-null here, so the fragment needs an arguments bundle even
        // when not expanding.
        boolean expand = getArguments().getBoolean(ARG_EXPAND, false);
        if (expand) {
            // Expansion works only on ExpandableListView; any other list view type fails at once
            // with a RuntimeException naming its class.
            if (adapterView instanceof ExpandableListView) {
                ExpandableListView expandableListView = (ExpandableListView) adapterView;
                expandableListView.setExpand(expand);
            } else {
                throw new RuntimeException(String.format("%s does not support expansion", adapterView.getClass().getSimpleName()));
            }
        }        

        emptyView = view.findViewById(R.id.object_list_empty);
        if (emptyView != null) {
            // detach the empty view from the layout and hand it to the adapter view
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.removeView(emptyView);
            adapterView.setEmptyView(emptyView);        
        }

        return view;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_retriable_object_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A restored list takes priority. Without saved state, objectList keeps its current value,
        // which is null on first creation.
        if (savedInstanceState != null) {
            objectList = savedInstanceState.getParcelableArrayList(ARG_OBJECT_LIST);
        }
        // The data source and adapter are created again each time. The adapter is filled with any
        // restored list before it is attached.
        dataSource = newDataSource();
        arrayAdapter = newArrayAdapter();
        if (objectList != null) {
            arrayAdapter.addAll(objectList);
        }
        adapterView.setAdapter(arrayAdapter);
        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read back through the adapter view, so the position matches what is
                // displayed.
                T object = (T) parent.getItemAtPosition(position);
                onObjectClick(object);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null objectList is saved as null, so a fragment that never loaded will load again
        // after recreation.
        outState.putParcelableArrayList(ARG_OBJECT_LIST, objectList);
    }

    protected abstract ArrayAdapter<T> newArrayAdapter();

    protected abstract DataSource<T> newDataSource();

    @Override
    protected void doLoad() {
        // When a list is already present, from saved state or an earlier load, the data source is
        // not called and the state moves straight to success.
        if (objectList != null) {
            setStateLoadSuccess();
        } else {
            dataSource.getObjects(new DataSourceHandler<T>() {
                @Override
                public void onSuccess(List<T> objectList) {
                    resetObjectList(objectList);
                    setStateLoadSuccess();
                }

                @Override
                public void onError(Throwable error) {
                    // The error itself is dropped, and only the error panel with its retry button
                    // shows. objectList stays null, so a retry calls the data source again.
                    setStateLoadError();
                }
            });
        }
    }

    /**
     * Copies into a fresh ArrayList, which the Bundle save takes, and replaces the adapter
     * contents. Example: a handler list of 3 items leaves both objectList and the adapter with
     * those 3, whatever they held before.
     */
    private void resetObjectList(List<T> objects) {
        objectList = new ArrayList<T>();
        objectList.addAll(objects);
        arrayAdapter.clear();
        arrayAdapter.addAll(objects);
    }

    /**
     * An overridable hook; with no listener, taps are ignored.
     */
    protected void onObjectClick(T object) {
        if (onClickListener != null) {
            onClickListener.onClick(this, object);
        }
    }
}
