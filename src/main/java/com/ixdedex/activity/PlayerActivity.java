/*
 * Full-screen player for one station, with a player fragment above a list of similar stations,
 * sliding up from the bottom. On first creation the station comes from the launching intent, and
 * an auto-start flag asks the application to start it; on recreation the station comes from saved
 * state. While resumed, three broadcast receivers keep the screen in step with the PlayerService.
 * Prepare, start and stop events resync and can swap both fragments to a new station, errors close
 * the screen, and song starts rebuild the toolbar menu, whose song actions depend on the current
 * song.
 */
package com.ixdedex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ScrollView;

import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.ad.MoPubKeywords;
import com.ixdedex.action.AmazonPurchaseSongAction;
import com.ixdedex.action.ArtistSongAction;
import com.ixdedex.action.FeedbackAction;
import com.ixdedex.action.GooglePurchaseSongAction;
import com.ixdedex.action.MenuActionManager;
import com.ixdedex.action.ShareStationAction;
import com.ixdedex.action.UnsupportedAction;
import com.ixdedex.action.YouTubeSongAction;
import com.ixdedex.fragment.CancelSleepTimerDialog;
import com.ixdedex.fragment.PlayerButtonFragment;
import com.ixdedex.fragment.PlayerFragment;
import com.ixdedex.fragment.RetriableObjectListFragment;
import com.ixdedex.fragment.SimilarStationsFragment;
import com.ixdedex.fragment.SleepTimerDialog;
import com.ixdedex.model.Song;
import com.ixdedex.model.Station;
import com.ixdedex.player.model.SimilarStationStartContext;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.service.PlayerService;
import com.ixdedex.view.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Full player screen for a station, with its similar stations below.
 */
public final class PlayerActivity extends PlayerButtonActivityBase
        implements RetriableObjectListFragment.OnClickListener<Station>
{
    //Constants
    private static final String LOG_TAG = PlayerActivity.class.getSimpleName();
    /**
     * Intent extra and saved-state key for the station, shared by newIntent, onCreate and
     * onSaveInstanceState.
     */
    private static final String ARG_STATION = "station";
    private static final String ARG_AUTO_START = "auto-start";
    private static final String TAG_SLEEP_TIMER_DIALOG = "sleep_timer_dialog";
    private static final String TAG_CANCEL_TIMER_DIALOG = "cancel_timer_dialog";

    //Member vars
    private MenuActionManager mMenuActionManager;
    /**
     * Resyncs on song prepare and on station start or stop, which can swap this screen to another
     * station or finish it when no service exists.
     */
    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            syncFromService();
        }
    };
    /**
     * Any station-start or song error closes the screen, with the slide-out animation from finish.
     */
    private final BroadcastReceiver mErrorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            finish();
        }
    };
    private final BroadcastReceiver mSongStartReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            onSyncToolbarMenu();
        }
    };
    /**
     * The station on screen; syncFromService replaces it when the service reports a different id.
     */
    private Station mStation;
    /**
     * Null until a sync reads a song from the service; it decides whether the song menu actions
     * are real or unsupported.
     */
    private Song mSong;

    public static Intent newIntent(final Context context, final Station station)
    {
        // The station must be non-null, because onCreate dereferences it for the toolbar title.
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra(ARG_STATION, station);
        return intent;
    }

    /**
     * like newIntent but starts the station
     */
    public static Intent newAutoStartIntent(final Context context, final Station station)
    {
        final Intent intent = newIntent(context, station);
        // The flag is read only when savedInstanceState is null, so recreation after rotation does
        // not start the station again.
        intent.putExtra(ARG_AUTO_START, true);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentFrameView(R.layout.activity_player);
        // Slides in from the bottom while the previous screen holds still; finish plays the
        // matching slide-out.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);

        final MainApplication app = MainApplication.getInstance();

        if (savedInstanceState == null)
        {
            final Intent intent = getIntent();
            mStation = intent.getParcelableExtra(ARG_STATION);

            final boolean autoStart = intent.getBooleanExtra(ARG_AUTO_START, false);
            if (autoStart)
                app.startStation(mStation, null);
        }
        else
        {
            // Saved state holds the last synced station, so a station switched to while the screen
            // was open survives recreation instead of reverting to the intent's station.
            mStation = savedInstanceState.getParcelable(ARG_STATION);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment;

        // After recreation the FragmentManager has already restored both fragments, so each is
        // added only when missing, which avoids stacking duplicates.
        fragment = fm.findFragmentById(R.id.player);
        if (fragment == null)
            ft.add(R.id.player, PlayerFragment.newInstance(mStation, null));

        fragment = fm.findFragmentById(R.id.similar_stations);
        if (fragment == null)
            ft.add(R.id.similar_stations, SimilarStationsFragment.newInstance(mStation));

        ft.commit();
        getToolbar().setTitle(mStation.getName());
        // The title is set but drawn in a transparent color, so it is not visible in the player
        // toolbar.
        getToolbar().setTitleTextColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected int getToolbarLayoutId()
    {
        return R.layout.view_toolbar_player;
    }

    public void finish()
    {
        super.finish();
        // Applies to every exit path, including the error receiver and a missing service in
        // syncFromService.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    public void onResume()
    {
        super.onResume();

        // The receivers exist only between onResume and onPause, so the syncFromService call below
        // picks up any change made while the screen was paused.
        Event.registerReceiver(mSyncReceiver, Event.PLAYER_SONG_PREPARE, Event.PLAYER_STATION_START, Event.PLAYER_STATION_STOP);
        Event.registerReceiver(mErrorReceiver, Event.PLAYER_STATION_START_ERROR, Event.PLAYER_SONG_ERROR);
        Event.registerReceiver(mSongStartReceiver, Event.PLAYER_SONG_START);

        syncFromService();
    }

    public void onPause()
    {
        super.onPause();

        Event.unregisterReceiver(mSyncReceiver);
        Event.unregisterReceiver(mErrorReceiver);
        Event.unregisterReceiver(mSongStartReceiver);
    }

    /**
     * Rebuild the toolbar menu. Song actions are only enabled while a song is known.
     */
    public void onSyncToolbarMenu()
    {
        super.onSyncToolbarMenu();

        getToolbar().inflateMenu(R.menu.player);

        // A fresh manager on each rebuild binds every action to the current mSong.
        mMenuActionManager = new MenuActionManager();
        mMenuActionManager.addAction(R.id.action_share, new ShareStationAction(this, mStation, mSong));
        mMenuActionManager.addAction(R.id.action_feedback, new FeedbackAction(this));

        if (mSong != null)
        {
            mMenuActionManager.addAction(R.id.action_watch_on_youtube, new YouTubeSongAction(this, mSong));
            mMenuActionManager.addAction(R.id.action_purchase_from_amazon, new AmazonPurchaseSongAction(this, mSong));
            mMenuActionManager.addAction(R.id.action_purchase_from_google, new GooglePurchaseSongAction(this, mSong, GooglePurchaseSongAction.Source.ACTION_BAR));
            mMenuActionManager.addAction(R.id.action_purchase_from_google_overflow, new GooglePurchaseSongAction(this, mSong, GooglePurchaseSongAction.Source.OVERFLOW));
            mMenuActionManager.addAction(R.id.action_go_to_artist, new ArtistSongAction(this, mSong));
        }
        else
        {
            // Without a song the same item ids still get an action, so clicks on them reach
            // UnsupportedAction instead of falling through.
            mMenuActionManager.addAction(R.id.action_watch_on_youtube, new UnsupportedAction(this));
            mMenuActionManager.addAction(R.id.action_purchase_from_amazon, new UnsupportedAction(this));
            mMenuActionManager.addAction(R.id.action_purchase_from_google, new UnsupportedAction(this));
            mMenuActionManager.addAction(R.id.action_purchase_from_google_overflow, new UnsupportedAction(this));
            mMenuActionManager.addAction(R.id.action_go_to_artist, new UnsupportedAction(this));
        }

        mMenuActionManager.sync(getToolbar().getMenu());
    }

    @Override
    public boolean onMenuItemClicked(MenuItem item)
    {
        // Stays true unless neither the menu manager nor the base class handles the item.
        boolean result = true;

        switch(item.getItemId())
        {
            case R.id.action_sleep_timer:
                // The sleep-timer item toggles: an active timer offers cancellation, otherwise a
                // dialog sets a new timer.
                if (MainApplication.getInstance().getSleepTimer().isActive())
                    new CancelSleepTimerDialog().show(getSupportFragmentManager(), TAG_CANCEL_TIMER_DIALOG);
                else
                    new SleepTimerDialog().show(getSupportFragmentManager(), TAG_SLEEP_TIMER_DIALOG);
                break;
            default:
                // The manager is null until the first menu rebuild; until then, only the base
                // class decides.
                if ((mMenuActionManager == null || !mMenuActionManager.onClick(item)) &&
                        !super.onMenuItemClicked(item))
                    result = false;
                break;
        }

        return result;
    }

    protected void onSaveInstanceState(final Bundle b)
    {
        super.onSaveInstanceState(b);
        b.putParcelable(ARG_STATION, mStation);
    }

    /**
     * Sync with the PlayerService. If we cant find it, finish.
     */
    private void syncFromService()
    {
        final PlayerService ps = MainApplication.getInstance().getPlayerService();
        // No service means no player is running, so the screen closes.
        if (ps == null)
        {
            finish();
        }
        else
        {
            final Station newStation = ps.getStation();
            // A null station from the service leaves the screen, the song and the menu as they
            // were.
            if (newStation != null)
            {
                // Example: while station A is shown, the user taps similar station B. Once the
                // service reports B the ids differ, so the title changes, the scroll view returns
                // to the top, and both fragments are replaced with ones built for B.
                if (newStation.getId() != mStation.getId())
                {
                    mStation = newStation;

                    getToolbar().setTitle(mStation.getName());
                    ((ScrollView) findViewById(R.id.scroll_view)).smoothScrollTo(0, 0);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.player, PlayerFragment.newInstance(newStation, null))
                            .replace(R.id.similar_stations, SimilarStationsFragment.newInstance(newStation))
                            .commit();
                }

                // The song and the menu refresh on every sync that has a non-null station, even
                // when the station is unchanged.
                mSong = ps.getSong();
                onSyncToolbarMenu();
            }
        }
    }

    @Override
    public void onClick(Fragment fragment, Station item)
    {
        // The context records the station now shown as the origin. This screen switches only when
        // a later sync sees the service report the new id.
        StationStartContext startContext = new SimilarStationStartContext(mStation);
        startStation(item, startContext);
    }

    @Override
    protected int getPlayerContainerViewId()
    {
        return R.id.player_button;
    }

    @Override
    protected Fragment newPlayerButton()
    {
        // Example: on a phone in portrait the button gets the dismiss and click-finishes-activity
        // features; in landscape or on a tablet, song voting is added as a third feature.
        final List<String> features = new ArrayList<String>();
        features.add(PlayerButtonFragment.FEATURE_DISMISS_BUTTON);
        features.add(PlayerButtonFragment.FEATURE_CLICK_FINISHES_ACTIVITY);

        if (ConfigUtil.isLandscape(this) || ConfigUtil.isTablet(this))
        {
            features.add(PlayerButtonFragment.FEATURE_SONG_VOTE);
        }

        return PlayerButtonFragment.newInstance(features.toArray(new String[features.size()]));
    }

    public List<Pair<String, String>> getMoPubKeywords()
    {
        final List<Pair<String, String>> keywords = super.getMoPubKeywords();
        keywords.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, "nowplaying"));
        return keywords;
    }
}
