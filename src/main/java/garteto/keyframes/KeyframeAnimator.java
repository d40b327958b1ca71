/*
 * Sets numeric effect parameters for a point in an animation from keyframes in the effect config
 * under "animations". Each entry is keyed by parameter name and maps keyframe-time strings to a
 * value and an optional type. Keyframes are sorted by numeric time, and the first one at or after
 * progress decides the value. An exact match uses its own value. A later keyframe of type "line"
 * interpolates linearly from the previous one. A missing type holds the previous value. Past the
 * last keyframe, that keyframe's value applies.
 */
package garteto.keyframes;

import android.text.TextUtils;

import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.parameter.NumericParameter;
import com.renlenex.pieffects.parameter.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class KeyframeAnimator {
    private static final String TAG = KeyframeAnimator.class.getSimpleName();

    @SuppressWarnings("unchecked")
    public static void applyKeyframes(Effect effect, float progress) {

        // Clamped, so a progress outside 0..1 maps to the first or last keyframe position.
        progress = (float) Math.max(0.0, Math.min(progress, 1.0));
        // The config must hold an "animations" map. Values are read as Double, as Gson produces
        // for numbers in Object maps.
        Map<String, Map<String, Object>> animations = (Map<String, Map<String, Object>>) effect.getConfig().get("animations");

        for (Map.Entry<String, Map<String, Object>> animationEntry : animations.entrySet()) {
            Parameter parameter = effect.getParameter(animationEntry.getKey());
            Map<String, Object> keyframes = animationEntry.getValue();
            if (parameter == null) {
               throw new RuntimeException("Parameter for animation not found");
            }
            if (!(parameter instanceof NumericParameter)) {
                throw new RuntimeException("Parameter for animation must have number type");
            }

            List<String> keys = new ArrayList<>(keyframes.keySet());
            // Keys are strings, so they are sorted by numeric value; plain string order would put
            // "10" before "2".
            Collections.sort(keys, new KeyframeComparator());
            for (int i = 0; i < keys.size(); i++) {
                float keyframeTime = Float.parseFloat(keys.get(i));
                Map<String, Object> keyframeData = (Map<String, Object>) keyframes.get(keys.get(i));
                // Earlier keyframes are skipped. The last one sets the value only when every
                // keyframe lies before progress.
                if (keyframeTime < progress) {
                    if (i == keys.size() - 1) {
                        parameter.setValue(((Double) keyframeData.get("value")).floatValue());
                    }
                } else if (keyframeTime == progress) {
                    parameter.setValue(((Double) keyframeData.get("value")).floatValue());
                    break;
                } else {
                    double prevValue;
                    if (i == 0) {
                        // Before the first keyframe, interpolation starts from the parameter's
                        // current raw value at time 0.
                        prevValue = ((Double) parameter.getRawValue()).floatValue();
                    } else {
                        Map<String, Object> prevKeyframeData = (Map<String, Object>) keyframes.get(keys.get(i - 1));
                        prevValue = (double) prevKeyframeData.get("value");
                    }
                    String type = (String) keyframeData.get("type");
                    if (TextUtils.isEmpty(type)) {
                        parameter.setValue((float) prevValue);
                    } else if (type.equalsIgnoreCase("line")) {
                        // Example: a previous keyframe at 0.2 with value 10, this one at 0.6 with
                        // value 30, and progress 0.4 give 10 + 20 * 0.2 / 0.4 = 20.
                        float prevKeyframe = i == 0 ? 0 : (float) Float.parseFloat(keys.get(i - 1));
                        float nextKeyframe = (float) Float.parseFloat(keys.get(i));
                        float nextValue = ((Double) keyframeData.get("value")).floatValue();
                        parameter.setValue((float) prevValue + (nextValue - (float) prevValue) * (progress - prevKeyframe) / (nextKeyframe - prevKeyframe));
                    } else {
                        throw new RuntimeException("Unknown type");
                    }
                    break;
                }
            }
        }
    }

    private KeyframeAnimator() {

    }

    /**
     * Compares keys by their parsed float times.
     */
    private static class KeyframeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareKeyframeTimes((String) o1, (String) o2);
        }

        public int compareKeyframeTimes(String o1, String o2) {
            float time1 = Float.parseFloat(o1);
            float time2 = Float.parseFloat(o2);
            return Float.compare(time1, time2);
        }
    }
}
