/*
 * The one setup hook each plugin implements, given the Context it works with.
 */
package com.ixdedex.plugin;

import android.content.Context;

public interface Plugin {

    void register(Context context);

}
