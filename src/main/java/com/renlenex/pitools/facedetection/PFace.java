/*
 * Carries a face's position, confidence and size across an Android Parcel, writing and reading
 * them in the same order.
 */
package com.renlenex.pitools.facedetection;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class PFace implements Parcelable {

    private final PointF position;
    private final float confidence;
    private final float size;

    /**
     * Parcel values carry no field names, so reads must match writeToParcel's order exactly;
     * swapping the two float reads would silently exchange confidence and size.
     */
    protected PFace(Parcel in) {
        position = (PointF) in.readValue(PointF.class.getClassLoader());
        confidence = in.readFloat();
        size = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(position);
        dest.writeFloat(confidence);
        dest.writeFloat(size);
    }

    public static final Parcelable.Creator<PFace> CREATOR = new Parcelable.Creator<PFace>() {
        @Override
        public PFace createFromParcel(Parcel in) {
            return new PFace(in);
        }

        @Override
        public PFace[] newArray(int size) {
            return new PFace[size];
        }
    };
}
