/*
 * Reads the API site identifier from the app's api_site string resource.
 */
package com.ixdedex.model;

import android.content.Context;

import com.ixdedex.R;

public class Site {
    public static String get(Context context) {
        return context.getString(R.string.api_site);
    }
}
