/*
 * Carries the artist a station was started from and moves it between components as a Parcelable.
 * writeToParcel and the private parcel constructor must write and read the same single field in
 * the same order, or the artist comes back wrong.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedex.model.Artist;

/**
 * Start context for a station opened from an artist; the player asks for songs by this artist.
 */
public class ArtistStationStartContext extends StationStartContext {

    private Artist artist;

    public ArtistStationStartContext(final Artist artist) {
        this.artist = artist;
    }

    @Override
    public String toString() {
        // The artist's toString goes between the angle brackets; a null artist prints as null.
        return String.format("%s<%s>", getClass().getSimpleName(), artist);
    }

    public Artist getArtist() {
        return this.artist;
    }

    // PARCELABLE

    public static final Parcelable.Creator<ArtistStationStartContext> CREATOR = new Parcelable.Creator<ArtistStationStartContext>() {
        public ArtistStationStartContext createFromParcel(final Parcel in) {
            return new ArtistStationStartContext(in);
        }

        public ArtistStationStartContext[] newArray(final int size) {
            return new ArtistStationStartContext[size];
        }
    };

    private ArtistStationStartContext(final Parcel in) {
        // Artist's class loader lets readParcelable find Artist's creator; a null artist written
        // out reads back as null.
        this.artist = in.readParcelable(Artist.class.getClassLoader());
    }

    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are set.
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeParcelable(artist, flags);
    }

}
