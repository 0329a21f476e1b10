/*
 * Parcelable base type shared by the station start contexts; it declares nothing itself.
 */
package com.ixdedex.player.model;

import android.os.Parcelable;

public abstract class StationStartContext implements Parcelable {
}
