/*
 * Base for image effects: it holds a configuration map, turns its "params" section into named
 * Parameter objects, and chooses a RenderScript path or a native C path for each run. initialize
 * must run first, since createParameters, getName and the memory lookups all read the config it
 * stores. It also registers the effect as an Observer of every parameter it built. Memory
 * estimates come from "memory" expressions in the config, found through a device-aware key lookup,
 * and executeAsync reserves that estimate around the subclass's processImage. Parceling writes the
 * concrete class, the config as JSON and each parameter's full map, and CREATOR rebuilds the
 * effect through the subclass's Parcel constructor.
 */
package com.renlenex.pieffects.effect;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.renderscript.RenderScript;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.memory.RCObject;
import com.renlenex.picore.temp.ExpressionParser;
import com.renlenex.picore.temp.Logger;
import com.renlenex.pieffects.BlurRenderer;
import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.parameter.Parameter;
import com.renlenex.pieffects.renderer.RenderTarget;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

/**
 * Base class for effects: holds the effect configuration and its parameters.
 */
public abstract class Effect extends RCObject implements Parcelable, Observer {

    /**
     * Parameters by name, filled by createParameters during initialize. This is null until then,
     * so getParameter and getParameters need initialize to have run.
     */
    private Map<String, Parameter<?>> parameters;

    /**
     * Raw configuration. The keys read in this class are "params", "types", "name" and "memory";
     * "memory" is read through getValueForKeys.
     */
    private Map<String, Object> config;

    /**
     * The config is stored before parameters are built because createParameters reads "params" and
     * "types" from it. Effect itself does not implement Observer.update, so reacting to parameter
     * changes is left to subclasses.
     */
    public void initialize(Map<String, Object> config) {
        this.config = config;
        parameters = createParameters();
        for (Parameter<?> p : parameters.values()) {
            p.addObserver(this);
        }
    }

    /**
     * Shared effects context. Every access goes through getContext, so a disposed context fails at
     * the point of use.
     */
    private EffectsContext context;

    public void onConfigure(Map<String, Object> changes) {
    }

    protected Effect(EffectsContext context) {
        this.context = context;
    }

    /**
     * Throws instead of returning a disposed context. Every helper built on it (renderer,
     * RenderScript, device type, readiness) therefore fails at the call rather than later.
     */
    protected EffectsContext getContext() {
        if (context.isDisposed()) {
            throw new RuntimeException("context is disposed");
        }
        return context;
    }

    protected RenderTarget getRenderer() {
        return getContext() != null ? getContext().getRenderer() : null;
    }

    BlurRenderer getEffectsManager() {
        return getContext() == null ? null : getContext().getScriptHolder();
    }

    RenderScript getRenderScript() {
        return getEffectsManager() != null ? getEffectsManager().getRenderScript() : null;
    }


    /**
     * Applies the effect to the input image data, writing into the output image data.
     */
    protected abstract Task<ImageData2> processImagePair(ImageData2 inputImageData, ImageData2 resultOutputImageData, Map<String, Parameter<?>> parameters,
                                                      CancellationToken executor);


    public Map<String, Object> getConfig() {
        return config;
    }

    public final Parameter<?> getParameter(String name) {
        return parameters.get(name);
    }


    public final Map<String, Parameter<?>> getParameters() {
        return parameters;
    }

    /**
     * Returns a new map with one entry per key of rawObject, which createParameters relies on when
     * it compares sizes. A map value carrying a "base" string that names a map in types becomes a
     * copy of that type, with the value's own keys laid over it and "base" dropped. For example,
     * {"base":"slider","max":5} with types {"slider":{"min":0,"max":1}} yields
     * {"min":0.0,"max":5}. Any other value that equals a types key is replaced by that type
     * object, and other nested maps are resolved recursively.
     */
    private Map<String, Object> resolveReferences(Map<String, Object> rawObject, Map<String, Object> types) {
        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, Object> objectEntry : rawObject.entrySet()) {
            String key = objectEntry.getKey();
            Object value = objectEntry.getValue();

            boolean resolved = false;
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) value;
                String link = (String) map.get("base");
                if (link != null) {
                    Object objectFromTypes = types.get(link);
                    if (objectFromTypes instanceof Map) {
                        resolved = true;
                        // Serialising and reparsing with Gson gives a deep copy, so the overrides
                        // below never change the shared entry in types. Numbers in the copy come
                        // back as Double.
                        Gson gson = new Gson();
                        String json = gson.toJson(objectFromTypes);
                        @SuppressWarnings("unchecked")
                        Map<String, Object> r = (Map<String, Object>) gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        // Override keys are copied as they are, with no further reference
                        // resolution.
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            String objectKey = entry.getKey();
                            Object object = entry.getValue();
                            if (!"base".equals(objectKey))
                                r.put(objectKey, object);
                        }
                        result.put(key, r);
                    } else {
                        Logger.logError("Failed resolve baseKey:" + link + "\n" + value + "\nin\n + " + types);
                    }
                }
            }

            // Also reached when "base" names no map in types. The value then takes the plain path
            // and keeps its "base" key.
            if (!resolved) {
                // A value used as a types key is swapped for the type object itself, not a copy,
                // so it stays shared with types.
                Object refer = types.get(value);
                if (refer != null) {
                    value = refer;
                } else if (value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) value;
                    value = resolveReferences(map, types);
                }
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * RS needs both a ready context and an effect that uses RenderScript. Every other case falls
     * back to C, and GL is never chosen here.
     */
    public ImplementationType getImplementationType() {
        return getContext().isReady() && usesRenderScript() ? ImplementationType.RS : ImplementationType.C;
    }

    public abstract boolean usesRenderScript();

    /**
     * Walks a path of keys through nested maps, starting from mapObject. An empty path returns
     * mapObject unchanged.
     */
    public <T> T getValueForKeyPath(Collection<String> keyPath, Object mapObject) {
        return resolveKeyPath(keyPath.iterator(), mapObject);
    }

    /**
     * Consumes one key per level. A missing key at any level yields null, while a non-map value
     * reached with keys still left throws.
     */
    @SuppressWarnings("unchecked")
    public <T> T resolveKeyPath(Iterator<String> keyPath, Object mapObject) {
        if (keyPath.hasNext()) {
            if (!(mapObject instanceof Map)) {
                throw new RuntimeException(String.format("invalid key(%s) or object(%s)", keyPath.next(), mapObject));
            }
            Map<String, Object> map = (Map<String, Object>) mapObject;
            String name = keyPath.next();
            if (name == null) {
                throw new RuntimeException("getValueForKeyPath key is null");
            }
            EffectsContext.DeviceType deviceType = getContext().getDeviceType();
            {
                // Lookup order, most specific first: "<device>-android-<name>", "<device><name>",
                // "android-<name>", then the bare name, where <device> is the device type's string
                // form. The first non-null hit wins, so a device-specific entry overrides the
                // generic one.
                Object object = map.get(deviceType.toString() + "-android-" + name);
                if (object == null) {
                    object = map.get(deviceType.toString() + name);
                }
                if (object == null) {
                    object = map.get("android-" + name);
                }
                if (object == null) {
                    object = map.get(name);
                }

                if (object == null) {
                    mapObject = null;
                } else {
                    mapObject = resolveKeyPath(keyPath, object);
                }
            }
        }

        return (T) mapObject;
    }

    /**
     * Starts from the root of the config. For example, {"memory","c"} reads config["memory"]["c"]
     * under the device-aware rules of resolveKeyPath.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueForKeys(String[] keys) {
        return (T) getValueForKeyPath(Arrays.asList(keys), config);
    }

    public int getMemorySize(int width, int height) {
        return getMemorySizeFor(width, height, getImplementationType());
    }

    /**
     * Evaluates the expression at config["memory"][implementation name] after substituting the
     * image size into it.
     */
    public int getMemorySizeFor(int width, int height, ImplementationType implementationType) {
        String sizeExpression = getValueForKeys(new String[]{"memory", implementationType.toString()});
        // With no expression, C defaults to width*4*2*height, so a 100x50 image gives 40000. RS
        // and GL cost 0.
        if (sizeExpression == null) {
            switch (implementationType) {
                case C:
                    return width * 4 * 2 * height;
                case RS:
                    return 0;
                case GL:
                    return 0;
                default:
                    break;
            }
        }
        // Substitution is textual and applies to every occurrence: "s" becomes width*height first,
        // then "w" and "h" become their values, formatted with Locale.US so the digits stay ASCII.
        // For 100x50, "s*4+w" becomes "5000*4+100", which evaluates to 20100 and is then cast to
        // int.
        return (int) ExpressionParser.evaluate(sizeExpression.replace("s", String.format(Locale.US, "%d", width * height)).replace("w", String.format(Locale.US, "%d", width)).replace("h", String.format(Locale.US, "%d", height)));
    }

    /**
     * Returns an empty map when "params" is absent or empty. Entries are resolved against "types"
     * only when types is non-empty. Every resolved value must be a map, since it is cast before
     * Parameter.fromMap.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Parameter<?>> createParameters() {
        Map<String, Object> raw = (Map<String, Object>) config.get("params");
        Map<String, Object> types = (Map<String, Object>) config.get("types");
        if (raw == null || raw.size() == 0) {
            return new HashMap<>();
        }
        Map<String, Object> rawObject = raw;
        if (types != null && types.size() > 0) {
            rawObject = resolveReferences(raw, types);
        }

        // resolveReferences produces one entry per input key, so a mismatch stops construction
        // with an exception.
        if (rawObject.size() != raw.size()) {
            throw new RuntimeException("wrong sizes byatch, wrong sizes");
        }

        Map<String, Parameter<?>> params = new HashMap<>();
        for (Map.Entry<String, Object> rawObjectEntry : rawObject.entrySet()) {
            String key = rawObjectEntry.getKey();
            Object rawObject2Value = rawObjectEntry.getValue();
            Parameter<?> parameter = Parameter.fromMap((Map<String, Object>) rawObject2Value);
            // A value that Parameter.fromMap cannot turn into a parameter is logged and skipped.
            // The returned map may therefore hold fewer names than "params".
            if (parameter == null) {
                Logger.logError("Failed load " + this.toString() + " parameter with name " + key + " (raw object: " + rawObject2Value + ")");
                if (types != null) resolveReferences(raw, types);
            } else {
                parameter.setName(key);
                params.put(key, parameter);
            }
        }
        return params;
    }

    /**
     * Always false for effects without RenderScript, or while the context is not ready. On LOW
     * devices RenderScript is preferred only when its memory estimate is below the C one; on other
     * devices readiness alone decides.
     */
    public boolean isRenderScriptPreferred(int width, int height) {
        if (!usesRenderScript()) {
            return false;
        }
        boolean isReady = getContext().isReady();
        if (isReady) {
            if (getContext().getDeviceType() == EffectsContext.DeviceType.LOW) {
                return getMemorySizeFor(width, height, ImplementationType.RS) < getMemorySizeFor(width, height, ImplementationType.C);
            }
        }
        return isReady;

    }

    /**
     * The lowercase names "c", "rs" and "gl" are the keys under "memory" that getMemorySizeFor
     * looks up.
     */
    public enum ImplementationType {
        C, GL, RS;

        @Override
        public String toString() {
            switch (this) {
                case C:
                    return "c";
                case RS:
                    return "rs";
                case GL:
                    return "gl";
                default:
                    return "";
            }
        }
    }


    public void onRelease() {
    }

    /**
     * Needs initialize to have run, since config is null until then.
     */
    public String getName() {
        return (String) config.get("name");
    }


    /**
     * Default hooks: the effect is not previewable, has no output image and no prepared input
     * unless a subclass overrides these.
     */
    public boolean isPreviewable() {
        return false;
    }

    public ImageData2 getOutputImage() {
        return null;
    }

    public ImageData2 prepareInput(ImageData2 input) {
        return null;
    }

    public void onBitmapChanged(Bitmap mWaifu) {
    }


    /**
     * The estimate is computed once from the input size, and the same value goes to adjustSize and
     * subtractSize, so the pair always balances.
     */
    public Task<Number> executeAsync(final ImageData2 input, final CancellationToken executor) {
        final int memorySize = getMemorySize(input.getWidth(), input.getHeight());
        adjustSize(memorySize);
        // continueWithTask runs whether processImage succeeds, fails or is cancelled, so the
        // reservation is released in every case. Returning the same task passes its result or
        // error on unchanged.
        return processImage(input, executor).continueWithTask(new Continuation<Number, Task<Number>>() {
            @Override
            public Task<Number> then(Task<Number> task) throws Exception {
                subtractSize(memorySize);
                return task;
            }
        });
    }

    public abstract Task<Number> processImage(ImageData2 inputImageData, CancellationToken executor);


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Piecewise linear mapping: x in [a, c] maps to [oy1, oy3], x above c maps
     * along the line through (c, oy3) and (b, oy2).
     */
    protected float interpolate(float x, float a, float b, float c, float oy1, float oy2, float oy3) {
        // Example with a=0, c=50, b=100, oy1=0, oy3=10, oy2=20: x=25 gives 25/50*10 = 5, and x=75
        // gives 25/50*10+10 = 15. The divisors are c-a and b-c, so equal bounds give infinity or
        // NaN.
        if (x > c) {
            return (x - c) / (b - c) * (oy2 - oy3) + oy3;
        } else {
            return (x - a) / (c - a) * (oy3 - oy1) + oy1;
        }
    }

    /**
     * Rebuilds an effect by reading the class that writeToParcel wrote first and calling its
     * Parcel constructor. That constructor must read the remaining fields in writeToParcel's
     * order.
     */
    public static final Creator<Effect> CREATOR = new Creator<Effect>() {
        @Override
        public Effect createFromParcel(Parcel source) {
            return readEffect(source);
        }

        @Override
        public Effect[] newArray(int size) {
            return newEffectArray(size);
        }

        // Subclasses are instantiated through a constructor taking a Parcel.
        public Effect readEffect(Parcel parcel) {
            @SuppressWarnings("unchecked")
            Class<? extends Effect> effectClass = (Class<? extends Effect>) parcel.readSerializable();
            Effect effect = null;
            try {
                // Any failure to find or run that constructor is logged and yields null, so
                // createFromParcel can return null.
                effect = effectClass.getDeclaredConstructor(Parcel.class).newInstance(parcel);
            } catch (Exception e) {
                Logger.logError(String.format("problems while instantiating %s", effectClass.toString()));
                e.printStackTrace();
            }
            return effect;
        }

        public Effect[] newEffectArray(int size) {
            return new Effect[size];
        }
    };

    /**
     * Writes, in order: the concrete class, the config as JSON, the parameter count, then for each
     * parameter its name and the JSON of toFullMap. Readers depend on exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeSerializable(this.getClass());
        dest.writeString(gson.toJson(getConfig()));
        Map<String, Parameter<?>> parameters = getParameters();
        dest.writeInt(parameters.size());
        for (Map.Entry<String, Parameter<?>> entry : parameters.entrySet()) {
            String key = entry.getKey();
            String serialized = gson.toJson(entry.getValue().toFullMap());
            dest.writeString(key);
            dest.writeString(serialized);
        }
    }

    /**
     * Passes width and height for both size pairs of blending, so both inputs are treated as
     * having the same size.
     */
    public static void blend(ByteBuffer image1, ByteBuffer image2, ByteBuffer mat, ByteBuffer out, int width, int height, boolean flagX, boolean flagY, boolean flagZ, int mode, int amount, boolean flagW, int option) {
        blending(image1, image2, mat, out, width, height, width, height, flagX, flagY, flagZ, mode, amount, flagW, option);
    }

    public static native void medianblur4buf(Buffer _buf, int _width, int _height, int radius, int mode);

    public static native void blending(ByteBuffer image1, ByteBuffer image2, ByteBuffer mat, ByteBuffer out, int width1, int height1, int width2, int height2, boolean flagX, boolean flagY, boolean flagZ, int mode, int amount, boolean flagW, int option);

    public static native void changeAlpha(ByteBuffer buffer, int imageW, int imageH);

    public static native void negativeFilter(ByteBuffer inb, int w, int h);

    public static native void drawOrientations4array(byte[] image, float angles[], float translationsScales[], int outWidth, int outHeight, float newWidth, float newHeight, float shouldersScale);
}
