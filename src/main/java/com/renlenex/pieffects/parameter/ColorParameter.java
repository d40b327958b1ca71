/*
 * Holds a packed ARGB color int taken from the config map's "value" entry, exposes its red, green
 * and blue bytes through android.graphics.Color, and keeps its attributes read-only.
 */
package com.renlenex.pieffects.parameter;

import android.graphics.Color;

import java.util.Collections;
import java.util.Map;

public class ColorParameter extends Parameter {
    private int color;

    public ColorParameter(Map<String, Object> map) {
        // "value" must be a Number; intValue drops any fractional part, and a missing entry throws
        // NullPointerException.
        initialize(((Number)map.get("value")).intValue(), map);
    }

    private void initialize(Number colorVal, Map<String, Object> attributes) {
        color = colorVal.intValue();
        if (attributes != null) {
            this.attributes = Collections.unmodifiableMap(attributes);
        }
        else {
            this.attributes = null;
        }
    }
    
    @Override
    public ParameterType getType() {
        return ParameterType.COLOR;
    }

    public int getRed() {
        return Color.red(color);
    }

    public int getGreen() {
        return Color.green(color);
    }

    public int getBlue() {
        return Color.blue(color);
    }

    @Override
    public boolean setValue(Object value) {
        // Since getValue returns an Integer, only Integer values pass isSameType; anything else
        // returns false and leaves the color unchanged.
        boolean result = isSameType(value);
        if (result) {
            color = (Integer)value;
            setChanged();
            notifyObservers();
        }
        return result;
    }

    @Override
    public Integer getValue() {
        return getColor();
    }

    public Integer getColor() {
        return color;
    }
}
