/*
 * Measures whole seconds elapsed since construction and can travel through a Parcel; the start
 * time and paused milliseconds are written and read in the same order, so a restored copy keeps
 * counting from the original start.
 */
package com.renlenex.analytics;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeInterval implements Parcelable {
    private long startTime;
    private long pausedMillis;

    private void reset() {
        pausedMillis = 0;
        startTime = System.currentTimeMillis();
    }

    public long getElapsedSeconds() {
        // Integer division truncates: with pausedMillis 0 and a start 2,999 ms ago this returns 2.
        return (pausedMillis + System.currentTimeMillis() - startTime) / 1000;
    }

    public TimeInterval() {
        reset();
    }

    /* Parcelable interface implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(pausedMillis);
    }

    public static final Creator<TimeInterval> CREATOR = new Creator<TimeInterval>() {
        public TimeInterval createFromParcel(Parcel in) {
            return new TimeInterval(in);
        }

        public TimeInterval[] newArray(int size) {
            return new TimeInterval[size];
        }
    };

    public TimeInterval(Parcel in) {
        startTime = in.readLong();
        pausedMillis = in.readLong();
    }
}
