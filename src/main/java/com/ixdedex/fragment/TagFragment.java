/*
 * Lists the galleries of the Tag passed in the fragment arguments, one GalleryView per row.
 * onCreate reads the tag and wraps the activity in a ContextWrapper. The data source fetches the
 * tag's galleries with that wrapper and forwards the list or the error unchanged, and
 * onDestroyView cancels every request made with the same wrapper.
 */
package com.ixdedex.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Gallery;
import com.ixdedex.model.Tag;
import com.ixdedex.view.GalleryView;

import java.util.List;

public class TagFragment extends RetriableObjectListFragment<Gallery>
{
    public static TagFragment newInstance(Tag tag)
    {
        TagFragment fragment = new TagFragment();
        Bundle arguments = new Bundle();
        // The key "tag" must match the one onCreate reads.
        arguments.putParcelable("tag", tag);
        fragment.setArguments(arguments);

        return fragment;
    }

    private Context context;
    private Tag tag;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        tag = getArguments().getParcelable("tag");
        // This wrapper is shared by the data source, the adapter and the cancel call in
        // onDestroyView.
        context = new ContextWrapper(getActivity());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        Client.cancelAllRequests(context);
    }

    @Override
    protected DataSource<Gallery> newDataSource()
    {
        return new DataSource<Gallery>()
        {
            @Override
            public void getObjects(final DataSourceHandler<Gallery> handler)
            {
                // Made with the wrapper field, so cancelAllRequests(context) in onDestroyView
                // covers it.
                tag.getGalleries(context, new API.ListResponseHandler<Gallery>()
                {
                    @Override
                    public void onSuccess(List<Gallery> objects)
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
    protected ArrayAdapter<Gallery> newArrayAdapter()
    {
        // The stock row layout only fills the constructor argument; the getView below builds
        // GalleryView rows itself and never inflates it.
        return new ArrayAdapter<Gallery>(context, android.R.layout.simple_list_item_1)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                GalleryView view = null;

                if (convertView == null)
                {
                    view = new GalleryView(getContext());
                }
                else
                {
                    // The cast holds because this getView returns only GalleryView rows, so any
                    // recycled view is one of them.
                    view = (GalleryView)convertView;
                }

                Gallery gallery = getItem(position);
                // Rebinds the row each time, so a recycled view shows the gallery at this position
                // and not its previous one.
                view.setGallery(gallery);

                return view;
            }
        };
    }
}
