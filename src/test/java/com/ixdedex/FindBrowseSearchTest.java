/*
 * Tests the ways of finding a station: a tag's gallery reached from the home screen's drawer,
 * toolbar search with its results and saved queries, an artist's stations, spoken searches and
 * station links from outside the app. Each path ends with the started station and its start
 * context, read through startedStation, and with assertPlayerOpened checking that the player
 * screen opened; these helpers and pick come from the concierge tests. Search goes through the
 * searchable setup declared for SearchActivity, so the submitted query reaches that screen as the
 * system would send it.
 */
package com.ixdedex;

import static com.ixdedex.FindConciergeTest.assertPlayerOpened;
import static com.ixdedex.FindConciergeTest.pick;
import static com.ixdedex.FindConciergeTest.startedStation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixdedex.activity.ArtistActivity;
import com.ixdedex.activity.AuthActivity;
import com.ixdedex.activity.BrowseActivity;
import com.ixdedex.activity.FacebookActivity;
import com.ixdedex.activity.SearchActivity;
import com.ixdedex.activity.SearchAndPlayActivity;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.activity.WebSiteActivity;
import com.ixdedex.model.Artist;
import com.ixdedex.model.Gallery;
import com.ixdedex.model.API;
import com.ixdedex.model.Station;
import com.ixdedex.model.Tag;
import com.ixdedex.player.model.ArtistStationStartContext;
import com.ixdedex.player.model.GalleryStationStartContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Jobs 10-14: browsing by tag, search, an artist's stations, a spoken search and station links. */
public class FindBrowseSearchTest extends AppTest {

    @Test
    public void browsesATagsGalleryToAStation() throws Exception {
        signIn();
        Activity home = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        ViewGroup tags = (ViewGroup) home.findViewById(R.id.main_drawer_tag_list);
        // The tag list fills from the server after setup, so the test waits for its first row.
        await(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());

        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
        assertEquals("g1", ((Gallery) pick(activity, 0).getItemAtPosition(0)).getId());
        Station station = (Station) pick(activity, 1).getItemAtPosition(1);
        assertEquals(5, station.getId());
        // The start context names gallery g1, the gallery the station was picked from.
        GalleryStationStartContext context = startedStation(station.getId());
        assertTrue(context.toString().contains("g1"));
        assertPlayerOpened(activity);

        // An id with a space stays one segment of the gallery route, which the server answers.
        final Object[] answer = new Object[1];
        // org.json accepts the unquoted keys and single quotes; the id "rock pop" holds a space.
        new Tag(new JSONObject("{id: 'rock pop', name: 'Rock', slug: 'rock', site: 'ixdedex', featured: true}"))
                .getGalleries(app(), new API.ListResponseHandler<Gallery>() {
                    public void onSuccess(List<Gallery> galleries) { answer[0] = galleries; }
                    public void onError(Throwable error) { answer[0] = error; }
                });
        await(() -> answer[0] != null);
        // Either callback ends the wait; only the error branch with an API.Exception passes.
        assertTrue(answer[0] instanceof API.Exception);
    }

    /** Types the query in a screen's toolbar search field, as the system's searchable setup would route it. */
    private static Intent typeInToolbar(UserRecentStationsActivity home, String query) throws Exception {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(home.getToolbar().getMenu().findItem(R.id.action_search));
        // The manifest entry of SearchActivity is read with its meta-data, which holds the
        // searchable setup.
        ActivityInfo info = app().getPackageManager().getActivityInfo(new ComponentName(app(), SearchActivity.class), PackageManager.GET_META_DATA);
        // getActivityMetaData is hidden, so reflection builds the SearchableInfo the system would
        // give the search field.
        Method searchable = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
        searchable.setAccessible(true);
        searchView.setSearchableInfo((SearchableInfo) searchable.invoke(null, app(), info, 0));
        searchView.setIconified(false);
        // Submitting makes the field start the search screen from home, and that intent is
        // returned.
        searchView.setQuery(query, true);
        return shadowOf(home).getNextStartedActivity();
    }

    private static boolean kept(String query) {
        // Queries the recent-suggestions provider for rows equal to the query; the cursor is
        // closed even when counting throws.
        Cursor cursor = app().getContentResolver().query(Uri.parse("content://com.ixdedex.SearchRecentSuggestionsProvider/suggestions"),
                null, "query = ?", new String[] {query}, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    private static SearchActivity search(String query) throws Exception {
        UserRecentStationsActivity home = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, typeInToolbar(home, query)).setup().get();
        // Ends on whichever view shows first, the results or the empty view.
        await(() -> activity.findViewById(R.id.results).isShown() || activity.findViewById(R.id.no_results).isShown());
        return activity;
    }

    @Test
    public void searchFindsArtistsAndStationsAndAnArtistsStationsStart() throws Exception {
        signIn();
        SearchActivity activity = search("co");
        AdapterView<?> stations = (AdapterView<?>) activity.findViewById(R.id.station_list);
        AdapterView<?> artists = (AdapterView<?>) activity.findViewById(R.id.artist_list);
        assertEquals(1, stations.getCount());
        assertEquals("Coral Static", ((Artist) artists.getItemAtPosition(0)).getName());
        // The query is saved asynchronously, hence the wait.
        await(() -> kept("co"));

        Station station = (Station) stations.getItemAtPosition(0);
        stations.performItemClick(null, 0, 0);
        // The start context records the query that found the station.
        assertEquals("SearchStationStartContext<co>", startedStation(station.getId()).toString());
        assertPlayerOpened(activity);

        artists.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArtistActivity artistActivity = Robolectric.buildActivity(ArtistActivity.class, intent).setup().get();
        AdapterView<?> list = pick(artistActivity, 1);
        // The artist's screen lists three stations, and the start context carries artist "4".
        assertEquals(3, list.getCount());
        ArtistStationStartContext context = startedStation(((Station) list.getItemAtPosition(1)).getId());
        assertEquals("4", context.getArtist().getId());
        assertPlayerOpened(artistActivity);
    }

    @Test
    public void searchWithoutMatchesShowsTheEmptyViewAndIsNotKept() throws Exception {
        signIn();
        SearchActivity activity = search("qqzz");
        assertTrue(activity.findViewById(R.id.no_results).isShown());
        assertFalse(activity.findViewById(R.id.results).isShown());
        // Idling gives any save time to run, so an absent row means the query was not kept.
        idle();
        assertFalse(kept("qqzz"));
    }

    @Test
    public void spokenSearchPlaysAnArtistsOrAGenresStation() throws Exception {
        signIn();
        Intent artist = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)
                .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, "Mira Vale");
        ActivityController<SearchAndPlayActivity> controller = Robolectric.buildActivity(SearchAndPlayActivity.class, artist).setup();
        // peek leaves the start in the queue for startedStation to read.
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        assertNull(startedStation(1));
        assertPlayerOpened(controller.get());

        // The second search reaches the same activity through newIntent instead of a new screen.
        controller.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)
                .putExtra(MediaStore.EXTRA_MEDIA_GENRE, "jazz"));
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        startedStation(5);
        assertPlayerOpened(controller.get());
    }

    private static Uri listen(String name) {
        // A web link with a trailing slash; the Facebook link below uses the app's own scheme and
        // has none.
        return Uri.parse("http://music.example/listen/" + name + "/");
    }

    @Test
    public void stationLinksPlayAfterSignIn() throws Exception {
        WebSiteActivity web = Robolectric.buildActivity(WebSiteActivity.class, WebSiteActivity.newIntent(app(), listen("focus-flow"))).setup().get();
        await(web::isFinishing);
        // Signed out, the link sends the user to sign in and starts nothing yet.
        assertEquals(AuthActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app()).peekNextStartedService());
        signIn();
        // After sign-in the pending station 7 starts, tagged as coming from the web.
        assertEquals("ExternalApplicationStationStartContext<web>", startedStation(7).toString());
        assertPlayerOpened(app());

        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class,
                FacebookActivity.newIntent(app(), Uri.parse("ixdedex://music.example/listen/late-night-lounge"))).setup().get();
        await(facebook::isFinishing);
        assertEquals("ExternalApplicationStationStartContext<facebook>", startedStation(2).toString());
        assertPlayerOpened(app());
    }

    @Test
    public void aLinkToNoStationStartsNothing() throws Exception {
        signIn();
        WebSiteActivity web = Robolectric.buildActivity(WebSiteActivity.class, WebSiteActivity.newIntent(app(), listen("no-such-station"))).setup().get();
        // The lookup runs in a fragment kept out of the layout, which is left in its error state.
        await(() -> web.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.state_load_error).getVisibility() == View.VISIBLE);
        assertFalse(web.isFinishing());
        assertNull(shadowOf(app()).peekNextStartedService());

        // Turned, each link screen holds one new lookup, not a copy of its anonymous fragment.
        for (ActivityController<? extends FragmentActivity> link : Arrays.asList(
                Robolectric.buildActivity(WebSiteActivity.class, WebSiteActivity.newIntent(app(), listen("no-such-station"))).setup(),
                Robolectric.buildActivity(FacebookActivity.class, FacebookActivity.newIntent(app(), listen("no-such-station"))).setup())) {
            // Recreating the screen, as a rotation does, must leave exactly one fragment.
            link.recreate();
            assertEquals(1, link.get().getSupportFragmentManager().getFragments().size());
        }
    }
}
