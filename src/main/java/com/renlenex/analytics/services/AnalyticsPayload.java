/*
 * Top-level request body serialized with Gson: a RequestHeader plus lists of events and attributes
 * under the JSON keys "header", "events" and "attributes". It only holds data and is filled
 * through setters; any field never set stays null.
 */
package com.renlenex.analytics.services;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.data.EventParam;
import com.renlenex.analytics.data.EventPayload;

import java.util.List;

public class AnalyticsPayload {
    @SerializedName("header")
    protected RequestHeader header;

    @SerializedName("events")
    protected List<EventPayload> events;

    @SerializedName("attributes")
    protected List<EventParam> attributes;

    public void setAttributes(List<EventParam> attributes) {
        this.attributes = attributes;
    }

    public void setEvents(List<EventPayload> events) {
        this.events = events;
    }

    public void setHeader(final RequestHeader header) {
        this.header = header;
    }
}
