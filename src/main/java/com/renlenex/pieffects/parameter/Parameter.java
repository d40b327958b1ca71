/*
 * Base class for effect parameters, extending Observable so subclasses can notify observers when a
 * value changes. It keeps a config attribute map and a name, and turns a parameter into a map or
 * JSON for serialization. fromMap picks a subclass constructor from a registry keyed by the map's
 * "type" string. Int, Float and Bool all map to NumericParameter, and None maps to null.
 */
package com.renlenex.pieffects.parameter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public abstract class Parameter<T> extends Observable {
	/**
	 * getTypeParameter uses each constant's value as an index into its name array, so INT 0 yields
	 * "Int" through ARRAY 5 yielding "Array"; both orders must stay aligned.
	 */
	public enum ParameterType {
		INT(0),
		FLOAT(1),
		BOOLEAN(2),
		COLOR(3),
		ENUM(4),
		ARRAY(5);

		private final int mValue;

		ParameterType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	protected Map<String, Object> attributes;
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public static Parameter<Integer> createFadeParameter(int value) {
		// Fade parameters span 0 to 100 and carry a parameterType attribute identifying them.
		return new NumericParameter<>(value, 0, 100, new HashMap<String, Object>() {{
			put("parameterType", "kParameterFade");
		}});
	}

	public static Parameter<?> createBlendModeParameter(int value) {
		// The value is an index into the 24 mode names below, e.g. 3 selects "Overlay".
		return new EnumParameter<String>(value, new HashMap<String, Object>() {{
			put("parameterType", "kParameterBlendMode");
		}}, new ArrayList<String>() {{
			add("Normal");
			add("Multiply");
			add("Screen");
			add("Overlay");
			add("Darken");
			add("Lighten");
			add("ColorDodge");
			add("ColorBurn");
			add("SoftLight");
			add("HardLight");
			add("Difference");
			add("Exclusion");
			add("Clear");
			add("Copy");
			add("SourceIn");
			add("SourceOut");
			add("SourceAtop");
			add("DestinationOver");
			add("DestinationIn");
			add("DestinationOut");
			add("DestinationAtop");
			add("XOR");
			add("PlusDarker");
			add("PlusLighte");
		}}.toArray(new String[24]));
	}

	public abstract ParameterType getType();

	public Object getRawValue() {
		// Reads the value recorded in the attributes, not the current one after setValue, and
		// throws NullPointerException when attributes is null.
		return attributes.get("value");
	}

	public String getParameterType() {
		return (String) attributes.get("parameterType");
	}

	abstract public T getValue();

	public final EnumParameter<String> getTypeParameter() {
		return new EnumParameter<String>(getType().getValue(), new String[]{"Int", "Float", "Bool", "Color", "Enum", "Array"});
	}

	public Map<String,Object> getAttributes() {
		return attributes;
	}

	abstract public boolean setValue(Object value);

	protected boolean isSameType(Object obj) {
		// Compares canonical class names of the current value and the candidate, so an Integer is
		// refused where a Long is held; null is always refused.
		return obj != null && getValue().getClass().getCanonicalName().equals(obj.getClass().getCanonicalName());
	}

	protected Map<String, Object> toSerializableMap() {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("type", getTypeParameter().getValue());
		if(getAttributes() != null)
			valueMap.put("info", getAttributes());
		valueMap.put("value", getValue());

		return valueMap;
	}

	public Map<String, Object> toFullMap() {
		Map<String, Object> valueMap = new HashMap<String, Object>();
		valueMap.put("type", getTypeParameter().getValue());
		// Attributes are copied flat after "type" is set, so an attribute named "type" replaces
		// it; a null attributes map throws NullPointerException here, unlike toSerializableMap,
		// which skips it.
		for(Map.Entry<String, Object> pair : attributes.entrySet()) {
			valueMap.put(pair.getKey(), pair.getValue());
		}
		if(getClass().equals(Parameter.class))
			valueMap.put("type", null);
		valueMap.put("value", getValue());

		return valueMap;
	}
	
	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(toSerializableMap());
	}


	public interface ParameterFactory {
		Parameter create(Map<String, Object> params);
	} 

	private static final Map<String, ParameterFactory> factories = new HashMap<String, ParameterFactory>() {
		{
			put("None",   new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) {return null; }
			});
			put("Int",   new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) {return new NumericParameter(params); }
			});
			put("Float", new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) {return new NumericParameter(params); }
			});
			put("Bool",  new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) {return new NumericParameter(params); }
			});
			put("Color", new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) {return new ColorParameter(params); }
			});
			put("Enum",  new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) {return new EnumParameter(params); }
			});
			put("Array",  new ParameterFactory() {
				@Override
				public Parameter create(Map<String, Object> params) { return new ArrayParameter(params); }
			});
		}
	};

	public static Parameter<?> fromMap(Map<String, Object> params) {
		String type = (String)params.get("type");
		if(type == null || type.isEmpty())
			return null;
		// A type absent from the registry leaves factory null, so create throws
		// NullPointerException; an empty or missing type returns null instead.
		ParameterFactory factory = factories.get(type);
		return factory.create(params);
	}
	public int hashCode() {
		// The hash follows the current value's string form, so it changes whenever the value does.
		return this.getValue().toString().hashCode();
	}
}
