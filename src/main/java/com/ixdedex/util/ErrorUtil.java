/*
 * Maps an exception to text for the user.
 */
package com.ixdedex.util;

import android.content.Context;

import com.ixdedex.R;
import com.ixdedex.model.API;

import java.net.SocketException;
import java.net.UnknownHostException;

public class ErrorUtil {

    private static final String LOG_TAG = ErrorUtil.class.getSimpleName();

    /**
     * API exceptions pass their own message through. Unknown-host and socket failures share the
     * network message. Anything else, including null (instanceof is false for null), gets the
     * unknown-error text.
     */
    public static String getUserMessage(Context context, Throwable e) {
        if (e instanceof API.Exception) {
            return e.getMessage();
        } else if (e instanceof UnknownHostException) {
            return context.getResources().getString(R.string.error_network_communication);
        } else if (e instanceof SocketException) {
            return context.getResources().getString(R.string.error_network_communication);
        } else {
            return context.getResources().getString(R.string.error_unknown);
        }
    }

}
