// Part of the replacement API server (stubs/server): the app's backend cannot be had, so this
// small server on localhost stands in for it, serving the routes the app calls.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Small org.json helpers that turn the checked JSONException into an unchecked one. */
final class Json {
    private Json() {
    }

    /** Builds an object from alternating keys and values; null values are left out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The objects of an array, or an empty list when the key is missing. */
    static List<JSONObject> objects(JSONObject o, String key) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optJSONObject(i));
        }
        return list;
    }

    /** The ints of an array, or an empty list when the key is missing. */
    static List<Integer> ints(JSONObject o, String key) {
        List<Integer> list = new ArrayList<Integer>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optInt(i));
        }
        return list;
    }

    static List<String> strings(JSONObject o, String key) {
        List<String> list = new ArrayList<String>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }
}
