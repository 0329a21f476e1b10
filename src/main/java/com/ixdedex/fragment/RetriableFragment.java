/*
 * Base fragment that wraps subclass content in a layout with three panels, for loading, loaded and
 * error, and a retry button that starts loading again. Subclasses supply content through
 * onCreateContentView, which is placed inside the success panel. They do the work in doLoad and
 * report back through setStateLoadSuccess or setStateLoadError. onStart shows the panel for the
 * stored state and starts a load only when nothing has loaded yet.
 */
package com.ixdedex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdedex.R;

public abstract class RetriableFragment extends Fragment {
    private static final String LOG_TAG = RetriableFragment.class.getSimpleName();

    private View stateLoadInProgressView;
    private View stateLoadSuccessView;
    private View stateLoadErrorView;
    /**
     * Set by the setState methods below, which also switch the panel visibility.
     */
    protected RetriableFragment.State state;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_retriable, container, false);
        stateLoadInProgressView = view.findViewById(R.id.state_load_in_progress);
        stateLoadSuccessView = view.findViewById(R.id.state_load_success);
        stateLoadErrorView = view.findViewById(R.id.state_load_error);

        Button retry = (Button) view.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        // Every new view starts in NOT_LOADED, which shows the progress panel and ensures state is
        // non-null before onStart switches on it.
        setStateNotLoaded();
        
        // Content is added to the success panel cast to ViewGroup, so the layout must make that
        // panel a ViewGroup.
        View contentView = onCreateContentView(inflater, (ViewGroup) stateLoadSuccessView, savedInstanceState);
        ViewGroup contentViewRoot = (ViewGroup) stateLoadSuccessView;
        contentViewRoot.addView(contentView);
        return view;
    }

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onStart() {
        super.onStart();
        // On a restart, a finished load only shows its panel again, and a load still running keeps
        // the progress panel without being started twice.
        switch (state) {
        case NOT_LOADED:
            setStateNotLoaded();
            load();
            break;
        case LOAD_SUCCESS:
            setStateLoadSuccess();
            break;
        case LOAD_ERROR:
            setStateLoadError();
            break;
        case LOAD_IN_PROGRESS:
            setStateLoadInProgress();
            break;
        default:
            break;
        }

    }

    /**
     * Guards against double starts, such as repeated retry taps during a load. doLoad must end in
     * setStateLoadSuccess or setStateLoadError, or later loads stay blocked.
     */
    protected void load() {
        if (state == State.LOAD_IN_PROGRESS) {
            return;
        }
        setStateLoadInProgress();
        doLoad();
    }

    protected abstract void doLoad();

    /**
     * NOT_LOADED looks the same as LOAD_IN_PROGRESS on screen; they differ only in whether load()
     * will start work.
     */
    protected void setStateNotLoaded() {
        state = State.NOT_LOADED;
        stateLoadInProgressView.setVisibility(View.VISIBLE);
        stateLoadSuccessView.setVisibility(View.GONE);
        stateLoadErrorView.setVisibility(View.GONE);
    }

    protected void setStateLoadInProgress() {
        state = State.LOAD_IN_PROGRESS;
        stateLoadInProgressView.setVisibility(View.VISIBLE);
        stateLoadSuccessView.setVisibility(View.GONE);
        stateLoadErrorView.setVisibility(View.GONE);
    }

    protected void setStateLoadSuccess() {
        state = State.LOAD_SUCCESS;
        stateLoadInProgressView.setVisibility(View.GONE);
        stateLoadSuccessView.setVisibility(View.VISIBLE);
        stateLoadErrorView.setVisibility(View.GONE);
    }

    protected void setStateLoadError() {
        state = State.LOAD_ERROR;
        stateLoadInProgressView.setVisibility(View.GONE);
        stateLoadSuccessView.setVisibility(View.GONE);
        stateLoadErrorView.setVisibility(View.VISIBLE);
    }

    protected enum State {
        NOT_LOADED, LOAD_IN_PROGRESS, LOAD_SUCCESS, LOAD_ERROR,
    }
}
