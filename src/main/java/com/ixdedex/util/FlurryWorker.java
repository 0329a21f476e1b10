/*
 * Ties an analytics session to an activity's visible lifetime. The session starts in onStart and
 * ends in onStop, using the activity passed to onAttach. The other lifecycle callbacks do nothing.
 */
package com.ixdedex.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import com.flurry.android.FlurryAgent;
import com.ixdedex.R;

public class FlurryWorker implements Foreman.Worker {

	/**
	 * Set only by onAttach, so onAttach must run before onStart or onStop, or these calls get a
	 * null context.
	 */
	private Context context;

    @Override
    public void onAttach(Activity activity) {
        context = activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// nop
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
		// nop
	}

	@Override
	public void onSyncToolbarMenu(Menu menu) {
		// nop
	}

	@Override
	public void onStart() {
        // The API key comes from string resources on each start.
        String apiKey = context.getString(R.string.flurry_api_key);
		FlurryAgent.onStartSession(context, apiKey);
	}

	@Override
	public void onRestart() {
		// nop
	}

	@Override
	public void onResume() {
		// nop
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// nop
	}

	@Override
	public void onPause() {
		// nop
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void onDestroy() {
		// nop
	}

}
