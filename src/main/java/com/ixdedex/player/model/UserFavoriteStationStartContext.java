/*
 * A station start context that carries no state. Nothing is written to or read from the parcel, so
 * the empty Parcel constructor and the empty writeToParcel only have to stay matched if a field is
 * added.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserFavoriteStationStartContext extends StationStartContext {

    public UserFavoriteStationStartContext() {
    }

    @Override
    public String toString() {
        // Prints the simple class name and empty brackets, for example
        // UserFavoriteStationStartContext<>.
        return String.format("%s<>", getClass().getSimpleName());
    }
    
    // PARCELABLE 

    public static final Parcelable.Creator<UserFavoriteStationStartContext> CREATOR = new Parcelable.Creator<UserFavoriteStationStartContext>() {
        public UserFavoriteStationStartContext createFromParcel(final Parcel in) {
            return new UserFavoriteStationStartContext(in);
        }

        public UserFavoriteStationStartContext[] newArray(final int size) {
            return new UserFavoriteStationStartContext[size];
        }
    };

    private UserFavoriteStationStartContext(final Parcel in) {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so createFromParcel reads nothing and returns an equal, empty instance.
     */
    public void writeToParcel(final Parcel parcel, final int flags) {
    }

}
