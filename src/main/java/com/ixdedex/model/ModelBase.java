/*
 * Base for models that keep their source JSON. The constructor hands the object to parse, which
 * subclasses override to read their fields, and toJSON returns that same object for parceling.
 */
package com.ixdedex.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelBase {
    protected JSONObject jsonObject;

    public ModelBase() {}

    public ModelBase(JSONObject jsonObject) throws JSONException {
        // Calls the overridable parse before any subclass constructor body runs, so subclass
        // fields must not have initializers or those would overwrite the parsed values.
        parse(jsonObject);
    }

    public void parse(JSONObject jsonObject) throws JSONException {
        this.jsonObject = jsonObject;
    }

    public JSONObject toJSON() {
        return this.jsonObject;
    }

    public JSONObject getJSONObject() {
        return this.jsonObject;
    }

    // Parcelable

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Writes the whole JSON as one string; the Parcel constructor reads it back and parses it
        // again.
        out.writeString(toJSON().toString());
    }

    protected ModelBase(Parcel in) {
        String jsonString = in.readString();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            parse(jsonObject);
        } catch (JSONException ex) {
            // Parse errors are rethrown unchecked because Parcel creators can't throw
            // JSONException.
            throw new RuntimeException(ex);
        }
    }
}
