/*
 * Carries the search query a station was opened from, as a StationStartContext. writeToParcel
 * stores the query as one string, and CREATOR rebuilds the object through the private Parcel
 * constructor.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Start context for a station opened from search results; carries the search query.
 */
public class SearchStationStartContext extends StationStartContext {

    private String query;

    public SearchStationStartContext(final String query) {
        this.query = query;
    }

    @Override
    public String toString() {
        // For the query "jazz" this gives SearchStationStartContext<jazz>, and a null query shows
        // as <null>.
        return String.format("%s<%s>", getClass().getSimpleName(), query);
    }

    // PARCELABLE

    public static final Parcelable.Creator<SearchStationStartContext> CREATOR = new Parcelable.Creator<SearchStationStartContext>() {
        public SearchStationStartContext createFromParcel(final Parcel in) {
            return new SearchStationStartContext(in);
        }

        public SearchStationStartContext[] newArray(final int size) {
            return new SearchStationStartContext[size];
        }
    };

    private SearchStationStartContext(final Parcel in) {
        // Reads back the single string that writeToParcel writes, so the two must change together.
        this.query = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(query);
    }

}
