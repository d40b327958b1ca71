/*
 * Models one analytics event as a lowercased name, a timestamp, an ordinal and a map of extra
 * properties, and lets it pass through an Android Parcel. Callers build it with the name
 * constructor and then chain putProperty and setTimestamp. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, or reading shifts every later value.
 */
package com.renlenex.analytics.event;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import garteto.analytics.GsonFactory;

public class AnalyticsEvent implements Parcelable{


	private long ordinal;
	private long timestamp;
	private String name;

	public AnalyticsEvent putProperty(String name, Object value) {
		// Pairs with an empty or null name, or with a null value, are dropped without notice, so
		// the map never gains null values.
		if  (!TextUtils.isEmpty(name) && value != null ) {
			this.properties.put(name, value);
		}
		return this;
	}


	private Map<String, Object> properties = new HashMap<>();

	public AnalyticsEvent(String name) {
		// Lowercasing makes "Login" and "login" the same event name, and a null name stays null.
		this.name = name != null ? name.toLowerCase() : null;
		// -1 marks the ordinal and timestamp as not yet set.
		this.ordinal = -1l;
		this.timestamp = -1;
	}

	public long getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(long ordinal) {
		this.ordinal = ordinal;
	}

    public boolean hasOrdinal() {
        // A setOrdinal(-1) call also counts as having no ordinal.
        return ordinal != -1;
    }

    /**
     * Returns the live map, so changes made by the caller show up in the event.
     */
    public Map<String, Object> getProperties() {
		return this.properties;
	}

	public AnalyticsEvent setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
	}

	public final String getEventName() {
		return name;
	}

	public long getTimestamp() {
		return this.timestamp;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeLong(timestamp);
		dest.writeLong(ordinal);
		
		// properties are written as a length-prefixed JSON byte array
		byte[] propsBytes = GsonFactory.getGson().toJson(properties).getBytes();

		// The reader sizes its byte array from this count before calling readByteArray.
		dest.writeInt(propsBytes.length);
		dest.writeByteArray(propsBytes);
	}
	
	public static final Creator<AnalyticsEvent> CREATOR = new Creator<AnalyticsEvent>() {

		@Override
		public AnalyticsEvent createFromParcel(Parcel source) {

			return new AnalyticsEvent(source);
		}

		@Override
		public AnalyticsEvent[] newArray(int size) {
			return new AnalyticsEvent[size];
		}
	};
	
	/**
	 * Reads name, timestamp, ordinal, length and bytes in the exact order writeToParcel wrote
	 * them.
	 */
	public AnalyticsEvent(Parcel source) {
		this.name = source.readString();
		this.timestamp = source.readLong();
		this.ordinal = source.readLong();
		int propsLength = source.readInt();
		byte[] propsBytes = new byte[propsLength];
		source.readByteArray(propsBytes);
		String propsStr = new String(propsBytes);
		this.properties = GsonFactory.getGson().fromJson(propsStr, new TypeToken<HashMap<String, Object>>(){}.getType());
	}
	
}
