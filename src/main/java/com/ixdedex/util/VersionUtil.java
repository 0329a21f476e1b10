/*
 * Reads the app's versionName from the PackageManager and returns the placeholder "<unknown>" if
 * the app's own package lookup fails.
 */
package com.ixdedex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtil {
    public static String getApplicationVersion(Context context) {
        String version = "<unknown>";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
