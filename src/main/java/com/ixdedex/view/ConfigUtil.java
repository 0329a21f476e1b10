/*
 * Answers two questions about the device's current configuration: whether it is in landscape
 * orientation and whether it counts as a tablet.
 */
package com.ixdedex.view;

import android.content.Context;
import android.content.res.Configuration;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    public static boolean isLandscape(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Smallest width does not change with rotation, so a device counts as a tablet or not in
        // both orientations.
        return config.smallestScreenWidthDp >= 600;
    }
}
