// Stand-in for the support library's mediarouter-v7: no registry this build reaches serves it.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide router holding the default (local) route and, once discovery is requested for a
 * cast control category, one stand-in cast route whose extras name a stand-in cast device.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    private static final String CAST_CATEGORY_PREFIX = "com.google.android.gms.cast.CATEGORY_CAST";
    private static final String EXTRA_CAST_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> records = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;

    private MediaRouter() {
        // This default route has no control category and so matches no selector, unlike the
        // library's default route, which carries live audio control filters.
        defaultRoute = new RouteInfo(this, null, null);
        selectedRoute = defaultRoute;
        routes.add(defaultRoute);
    }

    /**
     * The context argument is ignored and no thread check is made, where the library's getInstance
     * rejects a null context and must be called on the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * The flags are ignored and the default route never counts, as if the library's flag for
     * ignoring the default route were always passed.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : routes) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the callback, or updates its selector. Discovery for a cast
     * category publishes the stand-in cast route later on the main thread.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        CallbackRecord record = findRecord(callback);
        if (record == null) {
            record = new CallbackRecord(callback);
            records.add(record);
        }
        record.selector = selector;
        if ((flags & (CALLBACK_FLAG_REQUEST_DISCOVERY | CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)) != 0) {
            for (final String category : selector.getControlCategories()) {
                if (category.startsWith(CAST_CATEGORY_PREFIX)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            publishCastRoute(category);
                        }
                    });
                }
            }
        }
    }

    public void removeCallback(Callback callback) {
        records.remove(findRecord(callback));
    }

    private CallbackRecord findRecord(Callback callback) {
        for (CallbackRecord record : records) {
            if (record.callback == callback) {
                return record;
            }
        }
        return null;
    }

    /**
     * Each cast category yields at most one route, whatever devices exist, and no route is ever
     * removed, so onRouteRemoved is never called; in the library, routes go away when their
     * provider drops them.
     */
    private void publishCastRoute(String category) {
        for (RouteInfo route : routes) {
            if (category.equals(route.category)) {
                return;
            }
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CAST_DEVICE_ID, "standin-cast-device");
        RouteInfo route = new RouteInfo(this, category, extras);
        routes.add(route);
        for (CallbackRecord record : matchingRecords(route)) {
            record.callback.onRouteAdded(this, route);
        }
    }

    /** Selects the route, reporting the change to the callbacks whose selector matches. */
    void selectRoute(RouteInfo route) {
        if (route == selectedRoute) {
            return;
        }
        RouteInfo previous = selectedRoute;
        selectedRoute = route;
        for (CallbackRecord record : matchingRecords(previous)) {
            record.callback.onRouteUnselected(this, previous);
        }
        for (CallbackRecord record : matchingRecords(route)) {
            record.callback.onRouteSelected(this, route);
        }
    }

    private List<CallbackRecord> matchingRecords(RouteInfo route) {
        List<CallbackRecord> matching = new ArrayList<>();
        for (CallbackRecord record : records) {
            if (route.matchesSelector(record.selector)) {
                matching.add(record);
            }
        }
        return matching;
    }

    private static final class CallbackRecord {
        final Callback callback;
        MediaRouteSelector selector;

        CallbackRecord(Callback callback) {
            this.callback = callback;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /** A route; the default route has no control category and no extras. */
    public static final class RouteInfo {
        private final MediaRouter router;
        private final String category;
        private final Bundle extras;

        RouteInfo(MediaRouter router, String category, Bundle extras) {
            this.router = router;
            this.category = category;
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean isDefault() {
            return this == router.defaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return category != null && selector.getControlCategories().contains(category);
        }

        public void select() {
            router.selectRoute(this);
        }
    }
}
