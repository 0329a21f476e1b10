/*
 * Holds one situation search hit: an id, a title, a message shown on selection and an icon URL.
 * parse fills these from JSON, and the class is parcelable through ModelBase.
 */
package com.ixdedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SituationSearchResult extends ModelBase implements Parcelable {
    private String id;
    private String title;
    private String selectedMessage;
    private String icon;


    public SituationSearchResult(JSONObject json) throws JSONException {
        super(json);
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSelectedMessage() {
        return this.selectedMessage;
    }

    public String getIconUrl() {
        return this.icon;
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        // All four keys are required strings, and a missing one throws JSONException. The "icon"
        // value is what getIconUrl returns.
        this.id = json.getString("id");
        this.title = json.getString("title");
        this.selectedMessage = json.getString("selected_message");
        this.icon = json.getString("icon");
    }

    private SituationSearchResult(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SituationSearchResult> CREATOR
            = new Parcelable.Creator<SituationSearchResult>() {
        public SituationSearchResult createFromParcel(Parcel in) {
            return new SituationSearchResult(in);
        }

        public SituationSearchResult[] newArray(int size) {
            return new SituationSearchResult[size];
        }
    };
}
