/*
 * A station start context that carries no state. Nothing is written to or read from the parcel, so
 * the empty Parcel constructor and the empty writeToParcel only have to stay matched if a field is
 * added.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRecentStationStartContext extends StationStartContext {

    public UserRecentStationStartContext() {
    }

    @Override
    public String toString() {
        // Prints the simple class name and empty brackets, for example
        // UserRecentStationStartContext<>.
        return String.format("%s<>", getClass().getSimpleName());
    }
    
    // PARCELABLE 

    public static final Parcelable.Creator<UserRecentStationStartContext> CREATOR = new Parcelable.Creator<UserRecentStationStartContext>() {
        public UserRecentStationStartContext createFromParcel(final Parcel in) {
            return new UserRecentStationStartContext(in);
        }

        public UserRecentStationStartContext[] newArray(final int size) {
            return new UserRecentStationStartContext[size];
        }
    };

    private UserRecentStationStartContext(final Parcel in) {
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
