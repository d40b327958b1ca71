/*
 * Named, typed parameter value serialized by Gson as name, type and value, with fluent with*
 * setters that return the same instance for chaining.
 */
package com.renlenex.analytics.data;

import com.google.gson.annotations.SerializedName;

public class EventParam {
    /**
     * Transient, so Gson leaves order and category out of the JSON; they stay local to the app.
     */
    private transient int order;
    private transient String category;
    @SerializedName("name")
    protected String name;
    @SerializedName("type")
    protected String type;
    @SerializedName("value")
    protected Object value;

    public String getCategory() {
        return category;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        // An unset type reads as "$overwrite" here, while the field itself stays null.
        return type == null ? "$overwrite" : type;
    }

    public Object getValue() {
        return value;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public EventParam withName(String name) {
        this.name = name;
        return this;
    }

    public EventParam withType(String type) {
        this.type = type;
        return this;
    }

    public EventParam withValue(Object value) {
        this.value = value;
        return this;
    }
}
