/*
 * Holds two ad flags read from a JSON object and carries them between components through Parcel or
 * Java serialization.
 */
package com.ixdedex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertising implements Parcelable, Serializable {
    private boolean displayAd;
    private boolean interstitialAd;

    public Advertising() {}

    public boolean getInterstitialAd() {
        return interstitialAd;
    }

    public boolean getDisplayAd() {
        return displayAd;
    }

    /**
     * Both keys are required: getBoolean throws JSONException if either is missing or can't be
     * read as a boolean, so a half-filled object is never returned.
     */
    public static Advertising parse(JSONObject object) throws JSONException {
        Advertising advertising = new Advertising();
        advertising.interstitialAd = object.getBoolean("interstitial_ad");
        advertising.displayAd = object.getBoolean("display_ad");

        return advertising;
    }

    @Override
    public String toString() {
        return String.format("Advertising<interstitial:%s - display:%s>", getInterstitialAd(), getDisplayAd());
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Advertising> CREATOR
            = new Parcelable.Creator<Advertising>() {
        public Advertising createFromParcel(Parcel in) {
            return new Advertising(in);
        }

        public Advertising[] newArray(int size) {
            return new Advertising[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes interstitial first and display second, each as 1 or 0; the Parcel constructor
        // must read them in the same order.
        out.writeInt(interstitialAd ? 1 : 0);
        out.writeInt(displayAd ? 1 : 0);
    }

    private Advertising(Parcel in) {
        // Any stored value other than 1 reads back as false.
        interstitialAd = in.readInt() == 1;
        displayAd = in.readInt() == 1;
    }
}
