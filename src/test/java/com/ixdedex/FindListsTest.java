/*
 * Tests the favourites and recent-stations screens for a freshly signed-up account. Before
 * anything is played, the recents screen shows its empty view. Model calls then fetch a next song,
 * vote it up, and add a station to a new "Favorites" collection. Each list must then show one row
 * whose click starts that station with the matching start context. answer turns a callback-based
 * model call into a blocking one and is reused by PlayTest, while the clicking helpers come from
 * FindConciergeTest.
 */
package com.ixdedex;

import static com.ixdedex.FindConciergeTest.assertPlayerOpened;
import static com.ixdedex.FindConciergeTest.pick;
import static com.ixdedex.FindConciergeTest.shown;
import static com.ixdedex.FindConciergeTest.startedStation;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.ixdedex.activity.UserFavoritesActivity;
import com.ixdedex.activity.UserRecentStationsActivity;
import com.ixdedex.fragment.UserFavoriteSongsFragment;
import com.ixdedex.fragment.UserFavoriteStationsFragment;
import com.ixdedex.model.API;
import com.ixdedex.model.Collection;
import com.ixdedex.model.Song;
import com.ixdedex.model.SongVote;
import com.ixdedex.model.Station;
import com.ixdedex.model.StationNextSong;
import com.ixdedex.player.model.UserFavoriteStationStartContext;
import com.ixdedex.player.model.UserRecentStationStartContext;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;

/** Jobs 18 (lists) and 19: the favourites and recent-stations screens of a new account. */
public class FindListsTest extends AppTest {

    /** Runs one model call and waits for its answer. */
    static <T> T answer(Consumer<API.ObjectResponseHandler<T>> call) throws Exception {
        // One slot holds either the response or the error, so a single null check tells that a
        // callback has run.
        final Object[] result = new Object[1];
        call.accept(new API.ObjectResponseHandler<T>() {
            public void onSuccess(T response) { result[0] = response; }
            public void onError(Throwable error) { result[0] = error; }
        });
        // A success answered with null leaves the slot null, so the wait does not end on it.
        await(() -> result[0] != null);
        if (result[0] instanceof Throwable) {
            // Wrapping the error keeps it as the cause, so the test fails with the model's own
            // exception.
            throw new AssertionError((Throwable) result[0]);
        }
        // The cast is unchecked; the caller's T decides the type, as in answer(h ->
        // Station.get(...)).
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /**
     * Returns the view of the first attached fragment of the class, or null while none is
     * attached, which shown treats as not ready yet.
     */
    private static View page(UserFavoritesActivity activity, Class<?> fragmentClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void listsFavouritesAndRecentStations() throws Exception {
        signUp();
        UserRecentStationsActivity recents = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        // A new account has no recent stations, so the empty view must show before anything is
        // played.
        await(() -> recents.findViewById(R.id.object_list_empty).isShown());

        final Station played = FindListsTest.<Station>answer(h -> Station.get(app(), 7, h));
        final Station favourite = FindListsTest.<Station>answer(h -> Station.get(app(), 2, h));
        // Fetching the next song of station 7 and voting on that song are what later put station 7
        // on the recents list and the song on the favourite songs page.
        StationNextSong next = answer(h -> played.getNextSong(app(), "aac", Station.CoverArtSize.values()[0], true, null, h));
        FindListsTest.<SongVote>answer(h -> played.vote(app(), next.getSong(), SongVote.Vote.UP, h));
        // The collection is created under the signed-in user with the title "Favorites" and then
        // gets station 2.
        Collection favorites = FindListsTest.<Collection>answer(h -> Collection.newCollection(app(), app().getSession().getUser(), "Favorites", h));
        FindListsTest.<JSONObject>answer(h -> favorites.addStation(app(), favourite, h));

        // A fresh screen is built so its list loads after the calls above; the first one loaded
        // while the account was still empty.
        UserRecentStationsActivity activity = Robolectric.buildActivity(UserRecentStationsActivity.class).setup().get();
        assertEquals(1, pick(activity, 0).getCount());
        // Clicking the recent row starts station 7 with the recents start context.
        assertTrue(startedStation(played.getId()) instanceof UserRecentStationStartContext);
        assertPlayerOpened(activity);

        UserFavoritesActivity favoritesActivity = Robolectric.buildActivity(UserFavoritesActivity.class).setup().get();
        // The lambda is re-run on each poll, because the stations fragment may attach its view
        // after the activity is set up.
        assertEquals(1, pick(() -> page(favoritesActivity, UserFavoriteStationsFragment.class), 0).getCount());
        assertTrue(startedStation(favourite.getId()) instanceof UserFavoriteStationStartContext);
        // The songs button switches pages, so the songs fragment is looked up only after the
        // click.
        favoritesActivity.findViewById(R.id.button_favorite_songs).performClick();
        AdapterView<?> songs = shown(() -> page(favoritesActivity, UserFavoriteSongsFragment.class), 0);
        assertEquals(1, songs.getCount());
        assertEquals(next.getSong().getId(), ((SongVote) songs.getItemAtPosition(0)).getSong().getId());
        // Stations and songs equal by id are one in a hash set.
        assertEquals(1, new HashSet<Object>(Arrays.asList(played, new Station(played.toJSON()))).size());
        assertEquals(1, new HashSet<Object>(Arrays.asList(next.getSong(), new Song(next.getSong().toJSON()))).size());
    }
}
