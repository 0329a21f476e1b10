/*
 * Handles a listen URI passed in as intent data. It checks the URI, then resolves it to a Station
 * through a headless retriable fragment. On success it queues an authenticated action that starts
 * playback and opens the player in a new task, and then closes itself. On failure the activity
 * stays open and the fragment is put into its load-error state.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdedex.MainApplication;
import com.ixdedex.fragment.RetriableFragment;
import com.ixdedex.model.API;
import com.ixdedex.model.Station;
import com.ixdedex.player.model.ExternalApplicationStationStartContext;
import com.ixdedex.player.model.StationStartContext;

public class WebSiteActivity extends FragmentActivity {
    /**
     * The URI travels as the intent's data, which onCreate reads back with getData.
     */
    static public Intent newIntent(Context context, Uri webSiteUri) {
        final Intent intent = new Intent(context, WebSiteActivity.class);
        intent.setData(webSiteUri);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookup fragment below is anonymous and cannot be restored, so no saved fragment
        // comes back: a re-created activity adds and loads a new one.
        super.onCreate(null);
        // put placeholder layout
        FrameLayout layout = new FrameLayout(this);
        // The empty frame is the activity's only visible content. The fragment is added without a
        // container, so the blank View it creates is never placed on screen.
        setContentView(layout);

        final Intent intent = getIntent();
        final Uri data = intent.getData();

        // An invalid listen URI finishes the activity with no lookup.
        if(!Station.isValidListenUri(data)) {
            finish();
            return;
        }

        // The fragment supplies only the fetch in doLoad and the error report. When doLoad runs
        // and what a retry looks like are left to RetriableFragment.
        RetriableFragment retriableFragment = new RetriableFragment() {
            @Override
            protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return new View(WebSiteActivity.this);
            }

            @Override
            protected void doLoad() {
                Station.getFromListenUri(WebSiteActivity.this, data,
                    new API.ObjectResponseHandler<Station>() {
                        @Override
                        public void onSuccess(final Station station) {
                            final MainApplication app = MainApplication.getInstance();

                            // The queued action uses the application object rather than this
                            // activity, because the activity finishes right after queuing it.
                            // FLAG_ACTIVITY_NEW_TASK is required for startActivity on a
                            // non-activity Context.
                            app.performAuthenticatedAction(new MainApplication.PendingAction() {
                                @Override
                                public void performAction() {
                                    final MainApplication app = MainApplication.getInstance();
                                    // The "web" tag records that the station was started from an
                                    // external web link.
                                    final StationStartContext stationStartContext = new ExternalApplicationStationStartContext("web");
                                    MainApplication.getInstance().startStation(station, stationStartContext);

                                    final Intent intent = PlayerActivity.newIntent(app, station);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    app.startActivity(intent);
                                }
                            });

                            // The activity closes as soon as the action is handed off, without
                            // waiting for it to run.
                            WebSiteActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The activity is not finished on error, so the fragment's error state
                            // stays visible.
                            setStateLoadError();
                        }
                    });
            }
        };

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is added with no container id and a null tag, so it exists only to run the
        // load.
        transaction.add(retriableFragment, null);
        transaction.commit();
    }
}
