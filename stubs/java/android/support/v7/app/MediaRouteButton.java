// Stand-in for the support library's mediarouter-v7: no registry this build reaches serves it.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Cast button for an action bar menu item. A click selects the first route matching the
 * selector, or goes back to the default route when a matching route is already selected.
 */
public class MediaRouteButton extends ImageButton {
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.actionButtonStyle);
        setImageResource(android.R.drawable.ic_menu_slideshow);
        setContentDescription("Cast");
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // The support library opens a route chooser or controller dialog on click; this stub
        // switches routes directly.
        if (selector != null) {
            MediaRouter router = MediaRouter.getInstance(getContext());
            MediaRouter.RouteInfo selected = router.getSelectedRoute();
            if (!selected.isDefault() && selected.matchesSelector(selector)) {
                router.getDefaultRoute().select();
            } else {
                for (MediaRouter.RouteInfo route : router.getRoutes()) {
                    if (!route.isDefault() && route.matchesSelector(selector)) {
                        route.select();
                        break;
                    }
                }
            }
        }
        return true;
    }
}
