/*
 * Base list fragment that places a subclass-built header above the list and broadcasts
 * subclass-supplied intents. It sends an impression intent only when the list has loaded and the
 * fragment is started. Whichever of onStart or a successful load comes second triggers it. A click
 * intent follows every object click. Pending client requests are cancelled when the view is
 * destroyed.
 */
package com.ixdedex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedex.Event;
import com.ixdedex.R;
import com.ixdedex.model.Client;

public abstract class ConciergeFragment<T extends Parcelable> extends RetriableObjectListFragment<T> {
    /**
     * True between onStart and onStop.
     */
    private boolean mVisible;

    /**
     * Get an Intent to be broadcast when the list is displayed.
     */
    protected abstract Intent getImpressionIntent();

    /**
     * Get an Intent to be broadcast when an object is clicked.
     */
    protected abstract Intent getClickIntent(T object);

    /**
     * Create the header view shown above the list.
     */
    protected abstract View onCreateConciergeHeader(LayoutInflater layoutInflater, ViewGroup headerContainer, Bundle savedInstanceState);

    @Override
    public void onStart() {
        super.onStart();

        mVisible = true;
        // This covers returning to a fragment whose list is already loaded, so each start sends a
        // new impression.
        maybeTrackImpression();
    }

    @Override
    public void onStop() {
        super.onStop();

        mVisible = false;
    }

    @Override
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = layoutInflater.inflate(R.layout.fragment_concierge, container, false);

        ViewGroup headerContainer = (ViewGroup) contentView.findViewById(R.id.header_container);
        View headerView = onCreateConciergeHeader(layoutInflater, headerContainer, savedInstanceState);
        // The header is added into the header container of the concierge layout, above the list.
        headerContainer.addView(headerView);

        return contentView;
    }

    @Override
    protected void setStateLoadSuccess() {
        super.setStateLoadSuccess();

        // This covers a load that finishes while the fragment is already started.
        maybeTrackImpression();
    }

    private void maybeTrackImpression() {
        // A null objectList means nothing has loaded yet, so no impression is sent.
        if (objectList != null && mVisible) {
            Event.sendBroadcastSync(getImpressionIntent());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancel all pending requests.
        Client.cancelAllRequests(getActivity());
    }

    @Override
    protected void onObjectClick(T object) {
        super.onObjectClick(object);

        // The superclass handles the click first, then the click intent is broadcast.
        Event.sendBroadcastSync(getClickIntent(object));
    }

}
