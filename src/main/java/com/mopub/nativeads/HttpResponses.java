/*
 * Turns a download response's bytes into a UTF-8 string, a JSON object or a decoded bitmap,
 * returning null for a null response.
 */
package com.mopub.nativeads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;
import org.json.JSONTokener;

class HttpResponses {
    private HttpResponses() {}

    static JSONObject asJsonObject(DownloadResponse response) {
        if (response == null) {
            return null;
        }

        try {
            final String jsonResponseString = asResponseString(response);
            final JSONTokener tokener = new JSONTokener(jsonResponseString);
            return new JSONObject(tokener);
        } catch (Exception e) {
            // Any decoding or parsing failure gives null, the same as a missing response.
            return null;
        }
    }

    static String asResponseString(DownloadResponse response) {
        if (response == null) {
            return null;
        }

        try {
            return new String(response.getByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    static Bitmap asBitmap(DownloadResponse response) {
        return response == null ? null
                : BitmapFactory.decodeByteArray(response.getByteArray(), 0, (int) response.getContentLength());
    }
}
