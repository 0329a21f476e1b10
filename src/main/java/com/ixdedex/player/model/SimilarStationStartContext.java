/*
 * Carries the station whose similar stations led to a new one, as a StationStartContext that
 * writes it into a Parcel as a nested Parcelable and rebuilds it through CREATOR and the private
 * Parcel constructor.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedex.model.Station;

/**
 * Start context for a station opened from the similar stations of another; carries that source station.
 */
public class SimilarStationStartContext extends StationStartContext {

    private Station source;

    public SimilarStationStartContext(final Station source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Shows the source through Station.toString(), or <null> when there is none.
        return String.format("%s<%s>", getClass().getSimpleName(), source);
    }

    // PARCELABLE

    public static final Parcelable.Creator<SimilarStationStartContext> CREATOR = new Parcelable.Creator<SimilarStationStartContext>() {
        public SimilarStationStartContext createFromParcel(final Parcel in) {
            return new SimilarStationStartContext(in);
        }

        public SimilarStationStartContext[] newArray(final int size) {
            return new SimilarStationStartContext[size];
        }
    };

    private SimilarStationStartContext(final Parcel in) {
        // Station's class loader lets the nested object's class resolve when unparceling. This
        // read must mirror the single writeParcelable call in writeToParcel.
        this.source = in.readParcelable(Station.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeParcelable(source, flags);
    }

}
