/*
 * Base for screens shown before sign-in. It builds a Foreman holding a SessionWorker in
 * REQUIRE_ANONYMOUS mode and a FlurryWorker. Each lifecycle callback is passed to that foreman
 * after the superclass call. Opening and finishing use a fade, and the window background is the
 * auth drawable.
 */
package com.ixdedex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixdedex.R;
import com.ixdedex.session.SessionWorker;
import com.ixdedex.util.FlurryWorker;
import com.ixdedex.util.Foreman;

@SuppressLint("Registered")
public class AuthActivityBase extends FragmentActivity {
    @SuppressWarnings("UnusedDeclaration")
    private static final String LOG_TAG = AuthActivityBase.class.getSimpleName();

    private Foreman foreman;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Both workers are added before foreman.onCreate is forwarded, and this same foreman
        // instance then receives every later lifecycle call.
        foreman = new Foreman(this);
        foreman.addWorker(new SessionWorker(SessionWorker.Mode.REQUIRE_ANONYMOUS));
        foreman.addWorker(new FlurryWorker());
        foreman.onCreate(savedInstanceState);

        this.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.auth_background));
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreman.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        foreman.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreman.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreman.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        foreman.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        foreman.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        foreman.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade replaces the default closing transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
