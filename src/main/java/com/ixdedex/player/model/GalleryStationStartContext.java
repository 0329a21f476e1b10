/*
 * Carries the gallery a station was opened from, as a StationStartContext that writes the gallery
 * into a Parcel as a nested Parcelable and rebuilds it through CREATOR and the private Parcel
 * constructor.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedex.model.Gallery;

/**
 * Start context for a station opened from a gallery; carries the gallery.
 */
public class GalleryStationStartContext extends StationStartContext {

    private Gallery gallery;

    public GalleryStationStartContext(final Gallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public String toString() {
        return String.format("%s<%s>", getClass().getSimpleName(), gallery);
    }

    // PARCELABLE

    public static final Parcelable.Creator<GalleryStationStartContext> CREATOR = new Parcelable.Creator<GalleryStationStartContext>() {
        public GalleryStationStartContext createFromParcel(final Parcel in) {
            return new GalleryStationStartContext(in);
        }

        public GalleryStationStartContext[] newArray(final int size) {
            return new GalleryStationStartContext[size];
        }
    };

    private GalleryStationStartContext(final Parcel in) {
        // Gallery's class loader lets the nested object's class be found when unparceling, and a
        // null gallery written by writeParcelable reads back as null.
        this.gallery = in.readParcelable(Gallery.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        // The caller's flags are passed on to the nested gallery.
        parcel.writeParcelable(gallery, flags);
    }

}
