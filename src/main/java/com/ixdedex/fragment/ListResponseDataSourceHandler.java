/*
 * Adapts an API list response to a RetriableObjectListFragment data-source handler, passing each
 * success list or error straight through to the wrapped handler unchanged.
 */
package com.ixdedex.fragment;

import com.ixdedex.model.API;

import java.util.List;

final class ListResponseDataSourceHandler<T> implements API.ListResponseHandler<T> {

    private final RetriableObjectListFragment.DataSourceHandler<T> mHandler;

    public ListResponseDataSourceHandler(final RetriableObjectListFragment.DataSourceHandler<T> handler) {
        mHandler = handler;
    }

    @Override
    public void onSuccess(final List<T> objects) {
        mHandler.onSuccess(objects);
    }

    @Override
    public void onError(final Throwable exception) {
        mHandler.onError(exception);
    }

}
