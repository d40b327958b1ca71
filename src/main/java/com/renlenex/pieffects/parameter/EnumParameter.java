/*
 * Models a choice from a fixed list of values, keeping the selected index and deriving the value
 * from it. Selection changes go through setIndex, which range-checks and notifies observers.
 * setValue first maps a value to its index through the list.
 */
package com.renlenex.pieffects.parameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EnumParameter<T> extends Parameter<T> {
	private int index = 0;
	private List<T> enumValues = null;

    private EnumParameter() {
        index = 0;
        enumValues = null;
    }

    /**
     * Both "value" (the index) and "enumValues" are required. The index is not range-checked here,
     * so a bad index fails later in getValue.
     */
    public EnumParameter(Map<String, Object> map) {
        List<T> enumValues = (List)map.get("enumValues");
        Number valueObj =  (Number)map.get("value");
        if(valueObj != null && enumValues != null) {
            // The config list is copied into an Object array typed as T[], which init then wraps
            // with Arrays.asList.
            T[] tmp = (T[])new Object[enumValues.size()];
            enumValues.toArray(tmp);
            init(valueObj.intValue(), map, tmp);
        } else {
            throw new RuntimeException("index or enumValues are null. GTFO, byatch!");
        }
    }
    @SafeVarargs
    public EnumParameter(int index, T... enumValues) {
        this(index, null, enumValues);
    }

    @SafeVarargs
    public EnumParameter(int index, Map<String, Object> attributes, T... enumValues ) {
        init(index, attributes, enumValues);
    }

    private void init(int index, Map<String, Object> attributes, T... enumValues ) {
        this.index = index;
        if (attributes != null) {
            this.attributes = Collections.unmodifiableMap(attributes);
        }
        else {
            this.attributes = null;
        }
        // Arrays.asList yields a fixed-size list backed by the array, so the list from
        // getEnumValues allows set but throws on add or remove.
        this.enumValues = Arrays.asList(enumValues);
    }
    
    public boolean setIndex(int index) {
        boolean result = false;
        // Rejects -1, which setValue gets from indexOf for a value not in the list; with three
        // values only 0, 1 and 2 pass.
        if ( (index >= 0) && (index < enumValues.size()) ) {
        	this.index = index;
        	result = true;
            setChanged();
            notifyObservers();
        }
        
        return result;
    }
    
    @Override
    public boolean setValue(Object value) {
        // A value of another class than the current selection is rejected before the lookup, e.g.
        // an Integer against String choices.
        boolean result = isSameType(value);
        if (result) {
        	result = false;
        	if (value != null)
        		result = setIndex(enumValues.indexOf(value));
            if (result) {
                setChanged();
                notifyObservers();
            }
        }
        return result;
    }
    
    public int getSelectedIndex() {
        return index;
    }
    
    public List<T> getEnumValues() {
    	return enumValues;
    }

    @Override
    public T getValue() {
        return enumValues.get(index);
    }

    @Override
    public ParameterType getType() {
        return ParameterType.ENUM;
    }

    @Override
    protected Map<String, Object> toSerializableMap() {
        Map<String, Object> superMap = super.toSerializableMap();
        // Adds the choices, so the serialized form carries both the selected value and the list it
        // was taken from.
        superMap.put("enumValues", getEnumValues());
        return superMap;
    }

    @Override
    public Map<String, Object> toFullMap() {
        Map<String, Object> superMap = super.toFullMap();
        superMap.put("enumValues", enumValues);
        return superMap;
    }
}
