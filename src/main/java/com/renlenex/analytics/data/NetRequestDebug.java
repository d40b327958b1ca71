/*
 * Debug capture of one HTTP message's headers and body, serialized by Gson under "Headers" and
 * "Body" keys and passed through a Parcel inside NetRequest.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import garteto.analytics.GsonFactory;

public class NetRequestDebug implements Parcelable {

    /**
     * One Gson instance from GsonFactory, shared by every instance for Parcel encoding.
     */
    private static Gson gson = GsonFactory.getGson();

    @SerializedName("Headers")
    private Map<String, String> headers;

    @SerializedName("Body")
    private String body;

    public NetRequestDebug(Map<String, String> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    /* Parcelable interface implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Headers travel as a single JSON string; the order, headers then body, must match the
        // Parcel constructor.
        dest.writeString(gson.toJson(headers));
        dest.writeString(body);
    }

    public static final Creator<NetRequestDebug> CREATOR = new Creator<NetRequestDebug>() {
        public NetRequestDebug createFromParcel(Parcel in) {
            return new NetRequestDebug(in);
        }

        public NetRequestDebug[] newArray(int size) {
            return new NetRequestDebug[size];
        }
    };

    protected NetRequestDebug(Parcel in) {
        // The TypeToken supplies the full Map<String, String> type, so Gson rebuilds the map with
        // String values.
        this.headers = gson.fromJson(in.readString(), new TypeToken<Map<String, String>>() {
        }.getType());
        this.body = in.readString();
    }
}
