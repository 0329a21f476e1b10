/*
 * Turns an incoming listen URI into a playing station, then closes itself. onCreate checks the URI
 * and adds a RetriableFragment that shows nothing and whose doLoad resolves the URI to a Station.
 * On success, starting the station and opening the player are handed to
 * MainApplication.performAuthenticatedAction as a pending action, and this activity finishes. On
 * error, the fragment is put into its load-error state. The URI reaches the callbacks only through
 * the final local captured from the intent data.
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

public class FacebookActivity extends FragmentActivity {

    /**
     * Builds the explicit intent for this activity; the URI is stored as the intent data, which is
     * where onCreate reads it back.
     */
    public static Intent newIntent(Context context, Uri webSiteUri) {
        Intent intent = new Intent(context, FacebookActivity.class);
        intent.setData(webSiteUri);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lookup fragment below is anonymous and cannot be restored, so no saved fragment
        // comes back: a re-created activity adds and loads a new one.
        super.onCreate(null);
        // An empty FrameLayout is the only content, because the fragment added below has no
        // container and draws nothing.
        setContentView(new FrameLayout(this));
        Intent intent = getIntent();
        final Uri data = intent.getData();
        // An invalid listen URI finishes the activity with no lookup.
        if (!Station.isValidListenUri(data)) {
            finish();
            return;
        }

        RetriableFragment fragment = new RetriableFragment() {
            @Override
            protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // The fragment needs a content view but has nothing to show, so a bare View is
                // returned.
                return new View(FacebookActivity.this);
            }

            @Override
            protected void doLoad() {
                // The lookup is asynchronous, so both callbacks run after onCreate has returned.
                Station.getFromListenUri(FacebookActivity.this, data, new API.ObjectResponseHandler<Station>() {
                    @Override
                    public void onSuccess(final Station station) {
                        final MainApplication app = MainApplication.getInstance();
                        // performAuthenticatedAction decides when the wrapped action runs. This
                        // activity finishes right after handing it off and does not wait for it.
                        app.performAuthenticatedAction(new MainApplication.PendingAction() {
                            @Override
                            public void performAction() {
                                // The application object is used as the context here, since the
                                // activity may already be finished when the action runs.
                                MainApplication app = MainApplication.getInstance();

                                StationStartContext stationStartContext = new ExternalApplicationStationStartContext("facebook");
                                MainApplication.getInstance().startStation(station, stationStartContext);

                                Intent intent = PlayerActivity.newIntent(app, station);
                                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity
                                // from a non-activity context such as the application.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                app.startActivity(intent);
                            }
                        });
                        FacebookActivity.this.finish();
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        // On a failed lookup the activity stays open and the fragment shows its
                        // load-error state instead.
                        setStateLoadError();
                    }
                });
            }
        };

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Adding with no container id attaches the fragment to the activity without placing it in
        // the layout.
        ft.add(fragment, null);
        ft.commit();
    }
}
