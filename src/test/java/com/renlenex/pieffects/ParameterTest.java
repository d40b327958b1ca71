/*
 * Builds parameters with Parameter.fromMap from the keys an effect config uses, then checks which
 * values setValue accepts for each type, that an Int with bounds 0 and 1 reports itself as
 * BOOLEAN, and that the JSON from toString, read back by Gson, gives a parameter of the same type
 * and value.
 */
package com.renlenex.pieffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.parameter.Parameter.ParameterType;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The parameter rules that effect configs rest on: bounds, types and their names. */
public class ParameterTest {

    private static Map<String, Object> param(String type, Object value, Object min, Object max) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("value", value);
        map.put("minValue", min);
        map.put("maxValue", max);
        return map;
    }

    @Test
    public void boundsAreInclusiveAndOutOfRangeValuesAreRefused() {
        NumericParameter<?> p = (NumericParameter<?>) Parameter.fromMap(param("Float", 0.5, 0.0, 1.0));
        assertEquals(ParameterType.FLOAT, p.getType());
        // 1.0f equals the max and is accepted; 1.5f is then refused and the value stays at 1.0f,
        // as getNumber checks.
        assertTrue(p.setValue(1.0f));
        assertFalse(p.setValue(1.5f));
        assertEquals(1.0f, p.getNumber());
        // a float parameter takes an Integer; an int parameter does not take a Float
        assertTrue(p.setValue(0));
        // The Integer 0 is stored as the Float 0.0f, so getValue equals a Float here and would not
        // equal Integer 0.
        assertEquals(0.0f, p.getValue());
        NumericParameter<?> i = (NumericParameter<?>) Parameter.fromMap(param("Int", 3, 0, 10));
        // The refusal happens even though 4.0f lies within 0 to 10, and the value stays 3.
        assertFalse(i.setValue(4.0f));
        assertEquals(3, i.getNumber());
        try {
            Parameter.fromMap(param("Int", 20, 0, 10));
            fail("a starting value out of bounds is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void intRangeZeroToOneIsBoolean() {
        NumericParameter<?> p = (NumericParameter<?>) Parameter.fromMap(param("Int", 0, 0, 1));
        assertEquals(ParameterType.BOOLEAN, p.getType());
        assertTrue(p.setValue(true));
        assertTrue(p.getBooleanValue());
        assertFalse(p.setValue(2));
    }

    @Test
    public void typeNamesReadBackAsTheSameType() {
        Map<String, Object> color = new HashMap<>();
        color.put("type", "Color");
        color.put("value", 0xFF336699);
        Parameter<?>[] params = {
                Parameter.fromMap(param("Int", 5, 0, 10)),
                Parameter.fromMap(param("Float", 0.25, 0.0, 1.0)),
                Parameter.fromMap(param("Bool", true, null, null)),
                Parameter.fromMap(color)};
        for (Parameter<?> p : params) {
            // the serialized form names the type as fromMap reads it
            Map<String, Object> json = new Gson().fromJson(p.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType());
            Parameter<?> back = Parameter.fromMap(json);
            assertEquals(p.getType(), back.getType());
            // Gson reads each JSON number into an Object map as a Double, so fromMap must turn,
            // say, 5.0 back into the Int type's value for this equals to pass.
            assertEquals(p.getValue(), back.getValue());
        }
    }
}
