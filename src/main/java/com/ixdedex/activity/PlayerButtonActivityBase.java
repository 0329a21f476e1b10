/*
 * Base for screens that show a player-button fragment whenever a PlayerService exists and remove
 * it when none does. After resume it registers for station start and stop events and syncs once
 * without animation; it unregisters in onPause. Subclasses choose the container and the fragment
 * by overriding getPlayerContainerViewId and newPlayerButton.
 */
package com.ixdedex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.fragment.PlayerButtonFragment;
import com.ixdedex.service.PlayerService;
import com.ixdedex.view.ConfigUtil;

@SuppressLint("Registered")
public class PlayerButtonActivityBase extends DrawerActivityBase
{
    private final static String LOG_TAG = PlayerButtonActivityBase.class.getSimpleName();

    /**
     * A station start or stop resyncs with animation, so the panel can slide in.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            syncPlayerView(true);
        }
    };

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        Event.registerReceiver(receiver, Event.PLAYER_STATION_START, Event.PLAYER_STATION_STOP);
        // The first sync after resume is not animated.
        syncPlayerView(false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Event.unregisterReceiver(receiver);
    }

    /**
     * Sync the view with the PlayerService state Show the control panel if we have a running station
     */
    private void syncPlayerView(final boolean animated)
    {
        // When a service exists, the button fragment is replaced on every sync, even if one is
        // already shown.
        final PlayerService playerService = MainApplication.getInstance().getPlayerService();
        if (playerService == null)
            hidePlayer();
        else
            showPlayer(animated);
    }

    protected int getPlayerContainerViewId()
    {
        return R.id.main_content_player;
    }


    protected boolean havePlayerView()
    {
        final ViewGroup container = (ViewGroup)findViewById(getPlayerContainerViewId());
        // Any child view in the container counts as a shown player.
        return container.getChildCount() != 0;
    }

    protected Fragment newPlayerButton()
    {
        // Landscape and tablet layouts add song voting to the button.
        return ConfigUtil.isLandscape(this) || ConfigUtil.isTablet(this)
                ? PlayerButtonFragment.newInstance(PlayerButtonFragment.FEATURE_SONG_VOTE)
                : PlayerButtonFragment.newInstance();
    }

    protected void showPlayer(final boolean animated)
    {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Example: with an empty container and animated set to true, the panel slides in from the
        // bottom. Replacing an existing panel, or the unanimated sync from onPostResume, shows no
        // animation.
        if (!havePlayerView() && animated)
            ft.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);

        ft.replace(getPlayerContainerViewId(), newPlayerButton());
        ft.commit();
    }

    protected void hidePlayer()
    {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment fragment = fm.findFragmentById(getPlayerContainerViewId());
        if (fragment != null)
            ft.remove(fragment);

        // Commits even when no fragment was removed.
        ft.commit();
    }
}
