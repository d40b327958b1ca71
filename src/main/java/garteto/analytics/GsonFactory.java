/*
 * Lazily builds one Gson that all callers share. It maps field names to upper camel case (e.g.
 * countryCode becomes CountryCode) and formats dates with the pattern below. It also allows NaN
 * and infinities, skips HTML escaping, and writes whole-number Doubles without a fractional part.
 */
package garteto.analytics;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A Factory for getting a Gson object
 * The instance is created lazily and cached
 */
public class GsonFactory {

    public static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static Gson gson = null;

    public static Gson getGson() {
        if (gson == null) {

            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .setDateFormat(dateFormat)
                    .serializeSpecialFloatingPointValues()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {

                        @Override
                        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                            return serializeDouble(src,typeOfSrc,context);
                        }

                        public JsonElement serializeDouble(Double src, Type typeOfSrc, JsonSerializationContext context) {
                            // A value equal to its long conversion is written as a long, e.g. 3.0
                            // becomes 3 while 2.5 stays 2.5; NaN fails the comparison and is
                            // written as a double.
                            if(src == src.longValue())
                                return new JsonPrimitive(src.longValue());
                            return new JsonPrimitive(src);
                        }
                    })
                    .create();
        }
        return gson;
    }
}
