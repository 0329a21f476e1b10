/*
 * Keeps a process-wide, cached set of the ids of every station in any of the signed-in user's
 * collections, and broadcasts a change event whenever that set is refreshed or edited. isFavorite
 * answers from the cache at once and starts a background refresh when the cache is stale.
 * addStation and removeStation first refetch the collections, rebuild the cache and update it
 * locally. Only after that do they send the server-side change, to the collection titled
 * "Favorites" or to every collection holding the station. A sign-in broadcast marks the cache
 * stale through reset. Anonymous users are ignored throughout.
 */
package com.ixdedex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.ixdedex.Event;
import com.ixdedex.MainApplication;
import com.ixdedex.model.API;
import com.ixdedex.model.Client;
import com.ixdedex.model.Collection;
import com.ixdedex.model.Session;
import com.ixdedex.model.Station;
import com.ixdedex.model.User;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FavoriteManager {

    private static final String LOG_TAG = FavoriteManager.class.getSimpleName();

    private static FavoriteManager manager;

    private static final String FAVORITE_COLLECTION_TITLE = "Favorites";

    /**
     * Lazily creates the singleton and, on first creation only, registers for sign-in events and
     * starts a sync. Later calls ignore their context argument. Not synchronized, so it is meant
     * to be called from one thread.
     */
    public static FavoriteManager getInstance(Context context) {
        if (manager == null) {
            manager = new FavoriteManager(context);
            manager.start();
            manager.sync();
        }
        return manager;
    }

    /**
     * Null means never synced or reset since; mustSync then reports true.
     */
    private Date lastSync;

    private Context context;

    /**
     * Stops repeated isFavorite calls from launching overlapping collection fetches while one is
     * pending.
     */
    private boolean syncInProgress;

    /**
     * Replaced by a new set on every sync, so code must read this field afresh rather than hold on
     * to the set.
     */
    private Set<Integer> favoriteStationIdSet;

    private FavoriteManager(Context context) {
        // Uses the application context so the long-lived singleton does not keep an activity
        // alive.
        this.context = new ContextWrapper(context.getApplicationContext());
        syncInProgress = false;
        favoriteStationIdSet = new HashSet<Integer>();
    }

    public void start() {
        Event.registerReceiver(resetReceiver, Event.SESSION_SIGN_IN);
    }

    public void stop() {
        Event.unregisterReceiver(resetReceiver);
    }

    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            reset();
        }
    };

    /**
     * Whole hours come from integer division. For example, 24h59m gives 24, which is not above 24,
     * so a refresh happens only after 25 full hours.
     */
    private boolean mustSync() {
        if (lastSync == null) {
            return true;
        } else {
            Date now = new Date();
            long hours = ((now.getTime() - lastSync.getTime()) / 1000) / 60 / 60;
            return hours > 24;
        }
    }

    /**
     * Does nothing for anonymous users, so lastSync stays null for them and every isFavorite call
     * re-enters here.
     */
    private void sync() {
        MainApplication application = MainApplication.getInstance();
        final Session session = application.getSession();
        final User user = session.getUser();
        if (user.isAnonymous()) {
            return;
        }
        if (!syncInProgress) {
            user.getCollections(context, new API.ListResponseHandler<Collection>() {

                @Override
                public void onSuccess(List<Collection> collectionList) {
                    syncInProgress = false;
                    syncFromCollectionList(collectionList);
                }

                @Override
                public void onError(Throwable e) {
                    syncInProgress = false;
                    Log.e(LOG_TAG, "Unable to get collection list for user:" + user, e);
                }

            });
            syncInProgress = true;
        }
    }

    /**
     * Takes the union across all collections, not only "Favorites". The set is built aside and
     * swapped in whole, then stamped as fresh and announced.
     */
    private void syncFromCollectionList(List<Collection> collectionList) {
        Set<Integer> favoriteStationIdSet = new HashSet<Integer>();
        for (Collection collection : collectionList) {
            for (int stationId : collection.getStationIds()) {
                favoriteStationIdSet.add(stationId);
            }
        }
        this.favoriteStationIdSet = favoriteStationIdSet;
        lastSync = new Date();
        fireChanged();
    }

    /**
     * The local add and change event happen before the server call. If adding to the collection or
     * creating it fails, the failure is only logged and the cached set still lists the station.
     */
    public void addStation(final Station station) {
        MainApplication application = MainApplication.getInstance();
        final Session session = application.getSession();
        final User user = session.getUser();
        if (user.isAnonymous()) {
            return;
        }
        user.getCollections(context, new API.ListResponseHandler<Collection>() {

            @Override
            public void onSuccess(List<Collection> collectionList) {
                syncFromCollectionList(collectionList);
                favoriteStationIdSet.add(station.getId());
                fireChanged();
                Collection favoriteCollection = null;
                for (Collection collection : collectionList) {
                    // Exact, case-sensitive title match; the first matching collection wins.
                    if (FAVORITE_COLLECTION_TITLE.equals(collection.getTitle())) {
                        favoriteCollection = collection;
                        break;
                    }
                }
                if (favoriteCollection != null) {
                    addStationToCollection(favoriteCollection, station);
                } else {
                    // No "Favorites" collection exists yet, so it is created first and the station
                    // added once creation succeeds.
                    Collection.newCollection(context, user, FAVORITE_COLLECTION_TITLE, new API.ObjectResponseHandler<Collection>() {

                        @Override
                        public void onSuccess(Collection collection) {
                            addStationToCollection(collection, station);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(LOG_TAG, "Unable to create favorites collection user:" + user, e);
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Unable to get collection list for user:" + user, e);
            }

        });
    }

    /**
     * Removes the station from every collection that lists it, not just "Favorites". A collection
     * listing the same id twice gets two removal requests.
     */
    public void removeStation(final Station station) {
        MainApplication application = MainApplication.getInstance();
        final Session session = application.getSession();
        final User user = session.getUser();
        if (user.isAnonymous()) {
            return;
        }
        user.getCollections(context, new API.ListResponseHandler<Collection>() {

            @Override
            public void onSuccess(List<Collection> collectionList) {
                syncFromCollectionList(collectionList);
                favoriteStationIdSet.remove(station.getId());
                fireChanged();
                for (Collection collection : collectionList) {
                    for (int stationId : collection.getStationIds()) {
                        if (stationId == station.getId()) {
                            removeStationFromCollection(collection, station);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, "Unable to get collection list for user:" + user, e);
            }

        });
    }

    /**
     * Returns the cached answer immediately. A refresh this call triggers arrives later through
     * the change broadcast, so callers should re-query on that event.
     */
    public boolean isFavorite(Station station) {
        if (mustSync()) {
            sync();
        }
        return favoriteStationIdSet.contains(station.getId());
    }

    private void addStationToCollection(final Collection collection, final Station station) {
        collection.addStation(context, station, new API.ObjectResponseHandler<JSONObject>() {

            @Override
            public void onSuccess(final JSONObject object) {
                // nop
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, String.format("Unable to add station %s to collection %s", station,
                        collection), e);
            }
        });
    }

    private void removeStationFromCollection(final Collection collection, final Station station) {
        collection.removeStation(context, station, new API.ObjectResponseHandler<JSONObject>() {

            @Override
            public void onSuccess(JSONObject object) {
                // nop
            }

            @Override
            public void onError(Throwable e) {
                Log.e(LOG_TAG, String.format("Unable to remove station %s from collection %s", station,
                        collection), e);
            }
        });
    }

    /**
     * Delivered synchronously, so receivers run before the calling method continues.
     */
    private void fireChanged() {
        Event.sendBroadcastSync(Event.newFavoriteStationListChanged());
    }

    /**
     * Cancels pending requests for this context and marks the cache stale. The old id set stays in
     * place until the next sync replaces it.
     */
    public void reset() {
        Client.cancelAllRequests(context);
        lastSync = null;
    }

}
