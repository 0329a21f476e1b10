/*
 * Favorites screen for the session user, with a two-page pager: saved stations on page 0 and saved
 * songs on page 1. Two buttons above the pager jump to a page, and a page-change listener keeps
 * only the current page's button selected. Clicks from the list fragments reach onClick, which
 * acts only on stations and starts them with a favorites start context.
 */
package com.ixdedex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import com.ixdedex.MainApplication;
import com.ixdedex.R;
import com.ixdedex.ad.MoPubKeywords;
import com.ixdedex.fragment.RetriableObjectListFragment;
import com.ixdedex.fragment.UserFavoriteSongsFragment;
import com.ixdedex.fragment.UserFavoriteStationsFragment;
import com.ixdedex.model.Session;
import com.ixdedex.model.Station;
import com.ixdedex.model.User;
import com.ixdedex.player.model.StationStartContext;
import com.ixdedex.player.model.UserFavoriteStationStartContext;

import java.util.List;

public class UserFavoritesActivity extends PlayerButtonActivityBase
        implements RetriableObjectListFragment.OnClickListener<Object> {

    /**
     * Page indexes shared by the adapter, the buttons and the page-change listener.
     */
    private static final int PAGE_STATIONS = 0;
    private static final int PAGE_SONGS = 1;

    private ViewPager viewPager;
    private Button stationsButton;
    private Button songsButton;

    /**
     * Fixed two-page adapter that builds each page's list fragment for the user it was given.
     */
    private static final class UserFavoritesPagerAdapter extends FragmentPagerAdapter {
        private User mUser;

        public UserFavoritesPagerAdapter(final FragmentManager fm, User user) {
            super(fm);
            mUser = user;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(final int position) {
            // FragmentPagerAdapter calls getItem only when it does not yet have a fragment for the
            // position.
            final RetriableObjectListFragment fragment;
            switch (position) {
                case PAGE_STATIONS:
                    fragment = UserFavoriteStationsFragment.newInstance(mUser);
                    break;
                case PAGE_SONGS:
                    fragment = UserFavoriteSongsFragment.newInstance(mUser);
                    break;
                default:
                    // Any position other than 0 or 1 throws, for example "Invalid page: 2".
                    throw new IndexOutOfBoundsException(String.format("Invalid page: %d", position));
            }
            return fragment;
        }

        @Override
        public int getItemPosition(final Object object) {
            // Always report pages as changed so they get recreated on refresh.
            return PagerAdapter.POSITION_NONE;
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, UserFavoritesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentFrameView(R.layout.activity_user_favorites);

        stationsButton = (Button) findViewById(R.id.button_favorite_stations);
        stationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(PAGE_STATIONS);
            }
        });
        // The pager starts on page 0 and the listener fires only on changes, so the stations
        // button is selected up front.
        stationsButton.setSelected(true);

        songsButton = (Button) findViewById(R.id.button_favorite_songs);
        songsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(PAGE_SONGS);
            }
        });

        setupViewPager();
    }


    private void setupViewPager() {
        final MainApplication app = MainApplication.getInstance();
        // Requires a session with a user; that user is passed to both pages.
        final Session session = app.getSession();
        final User user = session.getUser();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new UserFavoritesPagerAdapter(getSupportFragmentManager(), user));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clearing both buttons first leaves only the new page's button selected.
                stationsButton.setSelected(false);
                songsButton.setSelected(false);

                if (position == PAGE_STATIONS) {
                    stationsButton.setSelected(true);
                } else if (position == PAGE_SONGS) {
                    songsButton.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(Fragment fragment, Object item) {
        // Songs and other item types are ignored.
        if (item instanceof Station) {
            onClick(fragment, (Station)item);
        }
    }

    public void onClick(Fragment fragment, Station item) {
        // Marks the start as coming from the favorites list.
        StationStartContext startContext = new UserFavoriteStationStartContext();
        startStation(item, startContext);
    }

    public List<Pair<String, String>> getMoPubKeywords()
    {
        final List<Pair<String, String>> keywords = super.getMoPubKeywords();
        // The same keyword applies whichever page is showing.
        keywords.add(new Pair<String, String>(MoPubKeywords.KEY_SCREEN, "favoritestations"));
        return keywords;
    }
}
