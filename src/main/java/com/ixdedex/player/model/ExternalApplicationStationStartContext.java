/*
 * Records which outside application opened a station, as a StationStartContext that can be written
 * to a Parcel and rebuilt from it. The public constructor takes the name directly, and CREATOR
 * rebuilds instances through the private Parcel constructor, which reads back the single string
 * that writeToParcel wrote.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Start context for a station opened from a link in another application; carries its name, such as "web" or "facebook".
 */
public class ExternalApplicationStationStartContext extends StationStartContext {

    private String application;

    public ExternalApplicationStationStartContext(final String application) {
        this.application = application;
    }

    @Override
    public String toString() {
        // For the name "web" this gives ExternalApplicationStationStartContext<web>, and a null
        // name shows as <null>.
        return String.format("%s<%s>", getClass().getSimpleName(), application);
    }

    // PARCELABLE

    public static final Parcelable.Creator<ExternalApplicationStationStartContext> CREATOR = new Parcelable.Creator<ExternalApplicationStationStartContext>() {
        public ExternalApplicationStationStartContext createFromParcel(final Parcel in) {
            return new ExternalApplicationStationStartContext(in);
        }

        public ExternalApplicationStationStartContext[] newArray(final int size) {
            return new ExternalApplicationStationStartContext[size];
        }
    };

    private ExternalApplicationStationStartContext(final Parcel in) {
        // Must read the same fields in the same order that writeToParcel writes them.
        this.application = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(application);
    }

}
