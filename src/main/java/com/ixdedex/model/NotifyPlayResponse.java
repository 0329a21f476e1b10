/*
 * Wraps a JSON object that carries a required "skippable" flag and can be parceled through the
 * JSON that ModelBase keeps.
 */
package com.ixdedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyPlayResponse extends ModelBase implements Parcelable  {
    private boolean skippable;

    public NotifyPlayResponse(JSONObject object) throws JSONException {
        super(object);
    }

    /**
     * Called from ModelBase's constructor; a missing or non-boolean "skippable" throws
     * JSONException.
     */
    public void parse(JSONObject object) throws JSONException {
        super.parse(object);
        this.skippable = object.getBoolean("skippable");
    }

    public boolean getSkippable() {
        return skippable;
    }

    // Parcelable

    public static final Parcelable.Creator<NotifyPlayResponse> CREATOR
            = new Parcelable.Creator<NotifyPlayResponse>() {
        public NotifyPlayResponse createFromParcel(Parcel in) {
            return new NotifyPlayResponse(in);
        }

        public NotifyPlayResponse[] newArray(int size) {
            return new NotifyPlayResponse[size];
        }
    };

    /**
     * Restores skippable by parsing the parceled JSON again.
     */
    private NotifyPlayResponse(Parcel in) {
        super(in);
    }
}
