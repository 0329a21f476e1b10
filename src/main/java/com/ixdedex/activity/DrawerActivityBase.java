/*
 * Base for screens that need a signed-in user. It inflates the drawer layout, inflates a toolbar
 * into its container, fills the navigation drawer with a menu view, and links the drawer to a
 * toggle on the toolbar. A Foreman runs session, Flurry, ad display, Cast and interstitial
 * workers, and the activity forwards its lifecycle and toolbar menu to it. Subclasses can change
 * the toolbar and main layouts, inflate their screen into the content frame, extend the ad
 * keywords, and start stations through the interstitial worker.
 */
package com.ixdedex.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ixdedex.R;
import com.ixdedex.ad.MoPubConfigProvider;
import com.ixdedex.ad.MoPubDisplayViewWorker;
import com.ixdedex.ad.MoPubInterstitialWorker;
import com.ixdedex.ad.MoPubKeywords;
import com.ixdedex.model.Station;
import com.ixdedex.player.ChromeCastActivityWorker;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.session.SessionWorker;
import com.ixdedex.util.BroadCastDrawerListener;
import com.ixdedex.util.FlurryWorker;
import com.ixdedex.util.Foreman;
import com.ixdedex.view.DrawerMenuView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class DrawerActivityBase extends ActionBarActivity implements MoPubConfigProvider {
    private final String LOG_TAG = DrawerActivityBase.class.getName();

    private Foreman foreman;
    private DrawerLayout drawerLayout;
    private DrawerMenuView drawerMenu;
    private ScrollView drawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * DrawerLayout accepts only one drawer listener, so this broadcaster fills that slot and
     * passes events on; the toggle is its first listener.
     */
    private BroadCastDrawerListener broadCastDrawerListener;
    /**
     * Kept as a field as well as being added to the foreman, because startStation calls it
     * directly.
     */
    private MoPubInterstitialWorker interstitialWorker;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Order matters: the layout must exist before initToolbar looks up its container, and
        // getToolbar returns null until initToolbar has run.
        setContentView(drawerActivityLayoutResourceId());
        initToolbar();

        drawer = (ScrollView) this.findViewById(R.id.main_drawer);
        drawerLayout = (DrawerLayout) this.findViewById(R.id.main_drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close);

        broadCastDrawerListener = new BroadCastDrawerListener();
        broadCastDrawerListener.addListener(drawerToggle);
        drawerLayout.setDrawerListener(broadCastDrawerListener);

        drawerMenu = new DrawerMenuView(this);
        // Any click in the drawer menu closes the drawer.
        drawerMenu.setClickListener(new DrawerMenuView.ClickListener() {
            @Override
            public void onClick() {
                drawerLayout.closeDrawers();
            }
        });
        drawer.addView(drawerMenu);

        interstitialWorker = new MoPubInterstitialWorker();

        this.foreman = new Foreman(this);
        foreman.addWorker(new SessionWorker(SessionWorker.Mode.REQUIRE_AUTHENTICATION));
        foreman.addWorker(new FlurryWorker());
        foreman.addWorker(new MoPubDisplayViewWorker());
        foreman.addWorker(new ChromeCastActivityWorker());

        foreman.addWorker(interstitialWorker);
        // onCreate is forwarded only after all five workers are added.
        foreman.onCreate(savedInstanceState);

        // The menu is built after the foreman's onCreate, because onSyncToolbarMenu hands the
        // finished menu to the workers.
        onSyncToolbarMenu();

        GoogleLinkingActivity.maybeStartLinkingFlow(this);
    }

    /**
     * Overridden by subclasses that need a different toolbar; ConciergeActivity returns its own
     * layout.
     */
    protected int getToolbarLayoutId() {
        return R.layout.view_toolbar_normal;
    }

    protected void initToolbar() {
        ViewGroup toolbarContainer = (ViewGroup) this.findViewById(R.id.main_content_toolbar);
        this.getLayoutInflater().inflate(getToolbarLayoutId(), toolbarContainer);
        // Inflating into a root attaches the layout and returns the root, so the toolbar is taken
        // as the container's last child; this requires the layout's root view to be a Toolbar.
        this.toolbar = (Toolbar) toolbarContainer.getChildAt(toolbarContainer.getChildCount() - 1);
        toolbar.setTitle(getTitle());

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return DrawerActivityBase.this.onToolbarMenuItemClicked(item);
            }
        });
    }

    /**
     * Rebuilds the menu from scratch each call. It clears the menu, inflates the main menu,
     * connects the search view to this activity's searchable configuration, and then lets the
     * workers adjust the menu. R.menu.main must contain action_search with a SearchView as its
     * action view.
     */
    protected void onSyncToolbarMenu() {
        Menu menu = getToolbar().getMenu();
        menu.clear();

        toolbar.inflateMenu(R.menu.main);
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchableInfo);

        foreman.onSyncToolbarMenu(menu);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected int drawerActivityLayoutResourceId() {
        return R.layout.activity_drawer_base;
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

    /**
     * Each call builds a new list from the application, session and playback keywords, so
     * subclasses can append to it or filter it freely.
     */
    @Override
    public List<Pair<String, String>> getMoPubKeywords() {
        List<Pair<String, String>> keywords = new ArrayList<> ();
        keywords.addAll(MoPubKeywords.applicationKeywords(this));
        keywords.addAll(MoPubKeywords.sessionKeywords());
        keywords.addAll(MoPubKeywords.playbackKeywords());
        return keywords;
    }

    @Override
    public boolean displayMoPubAds() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        drawerMenu.destroy();
        foreman.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The toggle syncs after state restore, so its icon matches whether the drawer was left open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Toolbar item clicks and options-menu selections both end in onMenuItemClicked, so a subclass
     * overrides that one method to handle both.
     */
    protected boolean onToolbarMenuItemClicked(MenuItem item) {
        return onMenuItemClicked(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.onMenuItemClicked(item);
    }

    /**
     * The base handles only the drawer toggle's own item and returns false for anything else.
     */
    protected boolean onMenuItemClicked(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreman.onStart();
    }

    protected int getContentFrameViewId() {
        return R.id.main_content_frame_content;
    }

    private View getContentFrameView() {
        return findViewById(getContentFrameViewId());
    }

    /**
     * Inflates without attaching, so the frame supplies the layout params, and then adds the view;
     * each call adds another child to the frame.
     */
    protected void setContentFrameView(int layoutResId) {
        ViewGroup contentFrame = (ViewGroup) getContentFrameView();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutResId, contentFrame, false);
        contentFrame.addView(view);
    }


    /**
     * Station starts go through the interstitial worker, which receives both the station and how
     * it was reached.
     */
    public void startStation(Station station, StationStartContext startContext) {
        interstitialWorker.startStation(station, startContext);
    }
}
