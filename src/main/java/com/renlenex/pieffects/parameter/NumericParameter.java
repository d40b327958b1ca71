/*
 * Holds one Integer or Float value with inclusive bounds and a kind (INT, BOOLEAN or FLOAT), built
 * either from a deserialized map or from typed values. Both constructors go through
 * initIntParameter or initFloatParameter, which set the kind and bounds first and then call
 * initValue, because its range check reads both. setValue later converts accepted input to the
 * stored kind and notifies observers. toFullMap and toSerializableMap write the bounds back out.
 */
package com.renlenex.pieffects.parameter;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Map;

public class NumericParameter<T extends Number> extends Parameter<T> {

    private ParameterType type;
    private T value;
    private T minValue;
    private T maxValue;

    @Override
    public T getValue() {
        return getNumber();
    }

    public NumericParameter(Map<String, Object> map) {
        String typeVal = (String) map.get("type");
        Number value;
        Object tmpValue = map.get("value");

        // A Boolean value becomes 1 or 0, so a map with type "Bool" and value true stores 1.
        if (tmpValue instanceof Boolean)
            value = (Boolean) tmpValue ? 1 : 0;
        else if (tmpValue instanceof Number)
            value = (Number) tmpValue;
        else
            throw new RuntimeException("don't kinda understand what've you expected here");

        Number minValue = (Number) map.get("minValue");
        Number maxValue = (Number) map.get("maxValue");

        if (typeVal == null || typeVal.isEmpty())
            throw new RuntimeException("wrong values and names and shit, byatch");

        // Type names are matched case-sensitively; "Bool" ignores any minValue or maxValue in the
        // map and forces the range 0..1.
        if ("Int".equals(typeVal)) {
            initIntParameter(value.intValue(), minValue == null ? null : minValue.intValue(),
                    maxValue == null ? null : maxValue.intValue(), map);
        } else if ("Bool".equals(typeVal)) {
            initIntParameter(value.intValue(), 0, 1, map);
        } else if ("Float".equals(typeVal)) {
            initFloatParameter(value.floatValue(), minValue == null ? null : minValue.floatValue(),
                    maxValue == null ? null : maxValue.floatValue(), map);
        }
    }

    /**
     * minVal and maxVal must be non-null here, since they are unboxed; the runtime class of value,
     * not T, picks the int or float path.
     */
    public NumericParameter(T value, T minVal, T maxVal, Map<String, Object> map) {
        if (value instanceof Integer)
            initIntParameter(value.intValue(), minVal.intValue(), maxVal.intValue(), map);
        else if (value instanceof Float) {
            initFloatParameter(value.floatValue(), minVal.floatValue(), maxVal.floatValue(), map);
        }
    }

    private void initIntParameter(Integer value, Integer minVal, Integer maxVal, Map<String, Object> map) {
        // Any int range of exactly 0..1 becomes BOOLEAN, so an "Int" entry with minValue 0 and
        // maxValue 1 is treated as a boolean.
        if (minVal != null && maxVal != null && minVal == 0 && maxVal == 1) {
            type = ParameterType.BOOLEAN;
            this.minValue = (T) Integer.valueOf(0);
            this.maxValue = (T) Integer.valueOf(1);
        } else {
            type = ParameterType.INT;
            // A missing bound widens to the full int range, e.g. min null and max 10 gives
            // Integer.MIN_VALUE..10.
            this.minValue = (T) (minVal == null ? (Integer) Integer.MIN_VALUE : minVal);
            this.maxValue = (T) (maxVal == null ? (Integer) Integer.MAX_VALUE : maxVal);
        }

        initValue(value, map);
    }

    private void initFloatParameter(Float value, Float minVal, Float maxVal, Map<String, Object> map) {
        type = ParameterType.FLOAT;

        // A missing float bound falls back to this fixed wide limit instead of the float extremes.
        this.minValue = (T) (minVal == null ? (Float) (-2.1474836E9F) : minVal);
        this.maxValue = (T) (maxVal == null ? (Float) 2.1474836E9F : maxVal);

        initValue(value, map);
    }


    private void initValue(Number value, Map<String, Object> map) {
        // attributes is a read-only view of the caller's map, so later changes the caller makes to
        // that map still show through.
        if (map != null)
            attributes = Collections.unmodifiableMap(map);
        else
            attributes = null;

        // The constructor fails with IllegalArgumentException rather than clamping an out-of-range
        // value.
        if (isOutOfRange(value))
            throw new IllegalArgumentException("value is out of bounds");

        this.value = (T) value;
    }

    @Override
    protected boolean isSameType(Object value) {
        // A FLOAT parameter also accepts Integer input, which convertToType then turns into a
        // float.
        return (getType() == ParameterType.FLOAT && value instanceof Integer) || super.isSameType(value);
    }

    private T convertToType(Number value) {
        Number val;
        // INT and BOOLEAN store an Integer through intValue, which truncates, e.g. 2.7 becomes 2.
        if (getType() == ParameterType.INT || getType() == ParameterType.BOOLEAN)
            val = value.intValue();
        else if (getType() == ParameterType.FLOAT)
            val = value.floatValue();
        else
            throw new InvalidParameterException("wrong case");

        return (T) val;
    }

    @Override
    public boolean setValue(Object value) {
        boolean result = false;

        // Booleans are accepted for every kind and mapped to 1 or 0; any other input must pass
        // isSameType. Rejected or out-of-range input leaves the value unchanged, sends no
        // notification and returns false.
        if (value instanceof Boolean || isSameType(value)) {
            Number num = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Number) value;
            if (!isOutOfRange(num)) {
                // Example: a FLOAT with range 0..10 given setValue(3) stores 3.0f and returns
                // true; setValue(11) returns false.
                this.value = convertToType(num);
                setChanged();
                notifyObservers();
                result = true;
            }
        }

        return result;
    }

    public T getNumber() {
        return value;
    }

    public Boolean getBooleanValue() {
        // Any non-zero value counts as true, so an INT holding -5 reads as true.
        return value.intValue() != 0;
    }

    @Override
    public ParameterType getType() {
        return type;
    }

    public T getMinValue() {
        return minValue;
    }

    public T getMaxValue() {
        return maxValue;
    }

    private boolean isOutOfRange(Number value) {
        boolean result = false;
        // Bounds are inclusive; a missing bound makes every value count as out of range.
        if (getMinValue() != null && getMaxValue() != null) {
            if (type == ParameterType.BOOLEAN) {
                result = value.intValue() < 0 || value.intValue() > 1;
            } else if (type == ParameterType.INT) {
                // INT compares truncated int values, so 10.9 passes a max of 10.
                result = value.intValue() < getMinValue().intValue() || value.intValue() > getMaxValue().intValue();
            } else {
                result = value.floatValue() < getMinValue().floatValue() || value.floatValue() > getMaxValue().floatValue();
            }
        } else
            result = true;

        return result;
    }

    @Override
    protected Map<String, Object> toSerializableMap() {
        Map<String, Object> map = super.toSerializableMap();
        map.put("minValue", getMinValue());
        map.put("maxValue", getMaxValue());
        return map;
    }

    @Override
    public Map<String, Object> toFullMap() {
        Number value;
        Number minValue;
        Number maxValue;
        // FLOAT and INT write their bounds as plain Float or Integer; BOOLEAN returns the parent
        // map with no bounds added.
        switch (getType()) {
            case BOOLEAN:
                return super.toFullMap();
            case FLOAT:
                value = getNumber().floatValue();
                minValue = getMinValue().floatValue();
                maxValue = getMaxValue().floatValue();
                break;
            case INT:
            default:
                value = getNumber().intValue();
                minValue = getMinValue().intValue();
                maxValue = getMaxValue().intValue();
        }

        Map<String, Object> map = super.toFullMap();
        map.put("minValue", minValue);
        map.put("maxValue", maxValue);
        return map;
    }

}
