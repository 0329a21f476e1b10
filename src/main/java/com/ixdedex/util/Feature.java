/*
 * Reads feature switches from boolean resources on each call, through the application instance's
 * resources. The values therefore follow whatever the build and resource qualifiers supply. One
 * switch instead compares the build type.
 */
package com.ixdedex.util;

import com.ixdedex.BuildConfig;
import com.ixdedex.MainApplication;
import com.ixdedex.R;

public class Feature {

    /**
     * Requires MainApplication to be initialised. A key absent from the resources makes getBoolean
     * throw Resources.NotFoundException.
     */
    protected static boolean get(int key) {
        return MainApplication.getInstance().getResources().getBoolean(key);
    }

    public static boolean menu() {
        return get(R.bool.feature_menu);
    }

    public static boolean displayAdvertising() {
        return get(R.bool.feature_display_advertising);
    }

    public static boolean interstitialAdvertising() {
        return get(R.bool.feature_interstitial_advertising);
    }

    public static boolean chromeCast() {
        return get(R.bool.feature_chrome_cast);
    }

    public static boolean emailDebugLog() {
        return get(R.bool.feature_email_debug_log);
    }

    public static boolean adDevMode() {
        // BUILD_TYPE is fixed at "release", so this always returns false.
        return "debug".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean googleLinkingAutomaticallyOpenPlayMusic() {
        return get(R.bool.feature_google_linking_automatically_open_play_music);
    }

}
