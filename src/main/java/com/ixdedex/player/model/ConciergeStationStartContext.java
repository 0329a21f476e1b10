/*
 * Holds the situation context and the list of parent situations a station was started with, and
 * carries both across a Parcel. The public constructor keeps the references it is given. The
 * private Parcel constructor rebuilds them in the order writeToParcel writes them: the parent list
 * as a Parcelable array first, then the situation context. toString shows only the parent list.
 */
package com.ixdedex.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedex.model.SituationContext;
import com.ixdedex.model.TargetedSituation;

import java.util.ArrayList;
import java.util.List;

public class ConciergeStationStartContext extends StationStartContext {

    private SituationContext situationContext;
    /**
     * After unparceling this is always a fresh ArrayList; through the public constructor it is the
     * caller's list itself, not a copy.
     */
    private List<TargetedSituation> parentSituationList;

    public ConciergeStationStartContext(final SituationContext situationContext, final List<TargetedSituation> parentSituationList) {
        this.situationContext = situationContext;
        this.parentSituationList = parentSituationList;
    }

    @Override
    public String toString() {
        // The list's own toString goes inside the angle brackets, so an empty ArrayList prints as
        // ConciergeStationStartContext<[]>.
        return String.format("%s<%s>", getClass().getSimpleName(), getParentSituationList());
    }

    public SituationContext getSituationContext() {
        return this.situationContext;
    }

    public List<TargetedSituation> getParentSituationList() {
        return this.parentSituationList;
    }

    // PARCELABLE

    public static final Parcelable.Creator<ConciergeStationStartContext> CREATOR = new Parcelable.Creator<ConciergeStationStartContext>() {
        public ConciergeStationStartContext createFromParcel(final Parcel in) {
            return new ConciergeStationStartContext(in);
        }

        public ConciergeStationStartContext[] newArray(final int size) {
            return new ConciergeStationStartContext[size];
        }
    };

    /**
     * Reads the parent list, then the situation context; a null array here would throw.
     */
    private ConciergeStationStartContext(final Parcel in) {
        // This class's loader resolves the TargetedSituation entries that writeToParcel put in the
        // array.
        final Parcelable[] parcelableTargetedSituations = in.readParcelableArray(ConciergeStationStartContext.class.getClassLoader());
        this.parentSituationList = new ArrayList<TargetedSituation>();
        for (final Parcelable parcelable : parcelableTargetedSituations) {
            // The cast holds because writeToParcel only ever writes a TargetedSituation array.
            final TargetedSituation targetedSituation = (TargetedSituation) parcelable;
            this.parentSituationList.add(targetedSituation);
        }
        this.situationContext = in.readParcelable(SituationContext.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parent list, then the situation context; a null list throws here, and any new
     * field must be written and read in the same order.
     */
    public void writeToParcel(final Parcel parcel, final int flags) {
        // toArray with a zero-length typed array returns a right-sized TargetedSituation[], which
        // is written as one Parcelable array.
        parcel.writeParcelableArray(parentSituationList.toArray(new TargetedSituation[0]), 0);
        parcel.writeParcelable(situationContext, flags);
    }

}
