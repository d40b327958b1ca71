/*
 * Name and variant pair for one experiment, mapped by Gson to the JSON keys name and variant and
 * passed between components as a Parcelable.
 */
package com.renlenex.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Experiment implements Parcelable {

    @SerializedName("variant")
    private String variant;

    @SerializedName("name")
    private String name;

    /**
     * Gson uses a no-argument constructor like this one when it builds instances from stored JSON.
     */
    public Experiment() {}

    public Experiment(String name, String variant) {
        this.name = name;
        this.variant = variant;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    /**
     * Reads variant then name, the same order writeToParcel writes them; changing one order
     * without the other swaps the fields.
     */
    protected Experiment(Parcel in) {
        variant = in.readString();
        name = in.readString();
    }

    public static final Parcelable.Creator<Experiment> CREATOR = new Parcelable.Creator<Experiment>() {
        @Override
        public Experiment createFromParcel(Parcel in) {
            return new Experiment(in);
        }

        @Override
        public Experiment[] newArray(int size) {
            return new Experiment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(variant);
        dest.writeString(name);
    }
}
