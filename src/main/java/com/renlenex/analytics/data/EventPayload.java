/*
 * Gson-serialized event record with event_type, data, timestamp and duration fields; eventId and
 * order are transient, so they stay local and never enter the JSON. It is built either empty and
 * filled through setters, or in one step from an AnalyticsEvent plus an id.
 */
package com.renlenex.analytics.data;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.event.AnalyticsEvent;

import java.util.Map;

public final class EventPayload {

    @SerializedName("event_type")
    protected String eventType;

    @SerializedName("data")
    protected Map<String, Object> data;

    @SerializedName("timestamp")
    protected long timestamp;

    @SerializedName("duration")
    protected long duration;

    private transient String eventId;
    private transient int order;

    /**
     * Leaves every field at its default: null type, data and id, zero timestamp and duration,
     * order 0.
     */
    public EventPayload(){

    }

    public EventPayload(String eventId, AnalyticsEvent event){
        this.eventId = eventId;
        this.eventType = event.getEventName();
        this.data = event.getProperties();
        this.timestamp = event.getOrdinal();
        this.duration = event.getTimestamp();
    }

    public String getEventId() {
        return eventId;
    }

    public int getOrder(){
        return order;
    }

    public String getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setOrder(int order){
        this.order = order;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Setters take a boxed Long and unbox it into a primitive field, so passing null throws
     * NullPointerException.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

}
