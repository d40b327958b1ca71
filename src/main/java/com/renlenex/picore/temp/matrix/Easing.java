package com.renlenex.picore.temp.matrix;

import com.renlenex.picore.temp.FastMath;

/**
 * Represents an easing function which can be used to ease the speed of tweens.
 *
 */
public abstract class Easing {
    /**
     * Returns the value for the specified t, where t is in the range of 0 to 1 inclusive.
     * @param t the value
     * @return the eased value corresponding to the given one
     */
    public abstract float ease(float t);

    /**
     * Interpolates between the two values with respect to the given t, where t is in the range of
     * 0 to 1 inclusive. t represents the progress, and this method only works well when the easing
     * function is a one to one mapping.
     * @param start the value for t = 0
     * @param end the value for t = 1
     * @param t the progress
     * @return the value interpolated between start and end
     */
    public float interpolate(float start, float end, float t) {
        // Blends linearly with the eased progress. With start 10, end 20 and ease(t) of 0.25, the
        // result is 12.5. Easings that go below 0 or above 1 carry the result past start or end.
        return start + (end - start) * ease(t);
    }

    /**
     * The linear easing. Returns a value equal to the passed value.
     */
    public static final Easing LINEAR = new Easing() {
        @Override public float ease(float t) { return t; }
    };

    /**
     * The smooth step easing.
     */
    public static final Easing SMOOTHSTEP = new Easing() {
        @Override public float ease(float t) {
            // This is 6t^5 - 15t^4 + 10t^3, which gives 0 at t=0, 0.5 at t=0.5 and 1 at t=1. The
            // clamp keeps inputs outside 0..1 from leaving that range.
            return FastMath.clamp(t * t * t * (t * (6f * t - 15f) + 10f), 0f, 1f);
        }
    };

    /**
     * The full power easing.
     */
    public static final PowerInOut QUAD_IN_OUT = new PowerInOut(2);

    /**
     * The full power in easing.
     */
    public static final PowerIn QUAD_IN = new PowerIn(2);

    /**
     * The full power out easing.
     */
    public static final PowerOut QUAD_OUT = new PowerOut(2);

    /**
     * The full power easing, times 2.
     */
    public static final PowerInOut CUBIC_IN_OUT = new PowerInOut(3);

    /**
     * The full power in easing, times 2.
     */
    public static final PowerIn CUBIC_IN = new PowerIn(3);

    /**
     * The full power out easing, times 2.
     */
    public static final PowerOut CUBIC_OUT = new PowerOut(3);

    /**
     * The full power easing, times 3.
     */
    public static final PowerInOut QUART_IN_OUT = new PowerInOut(4);

    /**
     * The full power in easing, times 3.
     */
    public static final PowerIn QUART_IN = new PowerIn(4);

    /**
     * The full power out easing, times 3.
     */
    public static final PowerOut QUART_OUT = new PowerOut(4);

    /**
     * The full power easing, times 4.
     */
    public static final PowerInOut QUINT_IN_OUT = new PowerInOut(5);

    /**
     * The full power in easing, times 4.
     */
    public static final PowerIn QUINT_IN = new PowerIn(5);

    /**
     * The full power out easing, times 4.
     */
    public static final PowerOut QUINT_OUT = new PowerOut(5);

    /**
     * The sine easing.
     */
    public static final Easing SINE_IN_OUT = new Easing() {
        // This is half a cosine period. t=0 gives 0, t=0.5 gives 0.5, and t=1 gives (1 - cos π) /
        // 2 = 1.
        @Override public float ease(float t) { return (1f - FastMath.cos(3.1415927f * t)) / 2f; }
    };

    /**
     * The sine in easing.
     */
    public static final Easing SINE_IN = new Easing() {
        @Override public float ease(float t) { return 1f - FastMath.cos(3.1415927f * t / 2f); }
    };

    /**
     * The sine out easing.
     */
    public static final Easing SINE_OUT = new Easing() {
        @Override public float ease(float t) { return FastMath.sin(3.1415927f * t / 2f); }
    };

    /**
     * The exponential easing.
     */
    public static final ExpoInOut EXPO_IN_OUT = new ExpoInOut(2, 10);

    /**
     * The exponential in easing.
     */
    public static final ExpoIn EXPO_IN = new ExpoIn(2, 10);

    /**
     * The exponential out easing.
     */
    public static final ExpoOut EXPO_OUT = new ExpoOut(2, 10);

    /**
     * The exponential easing, but with less of a boost in speed.
     */
    public static final ExpoInOut EXPO_IN_OUT_WEAK = new ExpoInOut(2, 5);

    /**
     * The exponential in easing, but with less of a boost in speed.
     */
    public static final ExpoIn EXPO_IN_WEAK = new ExpoIn(2, 5);

    /**
     * The exponential out easing, but with less of a boost in speed.
     */
    public static final ExpoOut EXPO_OUT_WEAK = new ExpoOut(2, 5);

    /**
     * The circular easing.
     */
    public static final Easing CIRCULAR_IN_OUT = new Easing() {
        @Override public float ease(float t) {
            // Each half is a quarter circle squeezed into half the range, and both give 0.5 at
            // t=0.5. For t outside 0..1 the square root argument goes negative and the result is
            // NaN.
            if (t <= 0.5f) {
                t = 2f * t;
                return (1f - (float) Math.sqrt(1f - (t*t)))/2f;
            }
            else {
                t = (2f * t - 2f);
                return ((float) Math.sqrt(1f - (t*t)) + 1f)/2f;
            }
        }
    };

    /**
     * The circular in easing.
     */
    public static final Easing CIRCULAR_IN = new Easing() {
        // This is a quarter circle from 0 to 1. For t outside 0..1 the square root yields NaN.
        @Override public float ease(float t) { return 1f - (float) Math.sqrt(1f - (t*t)); }
    };

    /**
     * The circular out easing.
     */
    public static final Easing CIRCULAR_OUT = new Easing() {
        @Override public float ease(float t) {
            // Shifting by one moves the circle's centre so that t=0 gives 0 and t=1 gives 1.
            t -= 1f;
            return (float) Math.sqrt(1f - (t*t));
        }
    };

    /**
     * The elastic easing.
     */
    public static final ElasticInOut ELASTIC_IN_OUT = new ElasticInOut(2, 10, 7, 1);

    /**
     * The elastic in easing.
     */
    public static final ElasticOut ELASTIC_OUT = new ElasticOut(2, 10, 6, 1);

    /**
     * The elastic out easing.
     */
    public static final ElasticIn ELASTIC_IN = new ElasticIn(2, 10, 7, 1);

    /**
     * The back easing.
     */
    public static final BackInOut BACK_IN_OUT = new BackInOut(1.5f);

    /**
     * The back in easing.
     */
    public static final BackIn BACK_IN = new BackIn(2);

    /**
     * The back out easing.
     */
    public static final BackOut BACK_OUT = new BackOut(2);

    /**
     * The bounce easing.
     */
    public static final BounceInOut BOUNCE_IN_OUT = new BounceInOut(4);

    /**
     * The bounce in easing.
     */
    public static final BounceIn BOUNCE_IN = new BounceIn(4);

    /**
     * The bounce out easing.
     */
    public static final BounceOut BOUNCE_OUT = new BounceOut(4);

    /**
     * An easing which raises to a power.
     */
    public static class PowerInOut extends Easing {
        final int exponent;

        /**
         * @param exponent the power to raise to, which should be positive
         */
        public PowerInOut(int exponent) {
            this.exponent = exponent;
        }

        public float ease(float t) {
            if (t <= 0.5f) return (float) Math.pow(t * 2, exponent) / 2;
            // Even powers of the negative base are positive, so this half divides by -2 to
            // subtract from 1. Odd powers are already negative and divide by 2. With exponent 2,
            // t=0.25 gives 0.125 and t=0.75 gives 0.875.
            return (float) Math.pow((t - 1) * 2, exponent) / (exponent % 2 == 0 ? -2 : 2) + 1;
        }
    }

    /**
     * An easing which raises to the {@link PowerInOut#exponent} power.
     */
    public static class PowerIn extends PowerInOut {
        /**
         * @param exponent the power to raise to, which should be positive
         */
        public PowerIn(int exponent) {
            super(exponent);
        }

        @Override public float ease(float t) {
            return (float) Math.pow(t, exponent);
        }
    }

    /**
     * An easing which raises to the {@link PowerInOut#exponent} power.
     */
    public static class PowerOut extends PowerInOut {
        /**
         * @param exponent the power to raise to, which should be positive
         */
        public PowerOut(int exponent) {
            super(exponent);
        }

        @Override public float ease(float t) {
            float value = (float) Math.pow(t - 1, exponent);
            // This uses the same sign rule as the in-out form. With exponent 2, t=0.5 gives -0.25
            // + 1 = 0.75, and t=0 gives 0 for any positive exponent.
            return (exponent % 2 == 0 ? -1 : 1) * value + 1;
        }
    }

    /**
     * An easing which exponentially eases.
     */
    public static class ExpoInOut extends Easing {
        final float base, steepness, offset, scale;

        /**
         * @param base the base of the exponent
         * @param steepness how fast expansion will occur
         */
        public ExpoInOut(float base, float steepness) {
            this.base = base;
            this.steepness = steepness;
            // The offset is the raw curve's value at its start, so subtracting it makes ease(0)
            // exactly 0, and scale stretches the rest so ease(1) is exactly 1. With base 2 and
            // steepness 10, offset is 1/1024 and scale is 1024/1023. Base 1 or steepness 0 makes
            // offset 1 and scale infinite.
            this.offset = (float) Math.pow(base, -steepness);
            this.scale = 1f / (1f - offset);
        }

        @Override public float ease(float t) {
            // Both halves give 0.5 at t=0.5, because scale * (1 - offset) is 1.
            if (t <= 0.5f) return scale * ((float) Math.pow(base, steepness * (t * 2 - 1)) - offset) / 2f;
            return (2 - scale * ((float) Math.pow(base, -steepness * (t * 2 - 1)) - offset)) / 2f;
        }
    }

    /**
     * An easing which exponentially eases.
     */
    public static class ExpoIn extends ExpoInOut {
        /**
         * @param base the base of the exponent
         * @param steepness how fast expansion will occur
         */
        public ExpoIn(float base, float steepness) {
            super(base, steepness);
        }

        @Override public float ease(float t) {
            // t=0 gives scale * (offset - offset) = 0, and t=1 gives scale * (1 - offset) = 1.
            return scale * ((float) Math.pow(base, steepness * (t - 1)) - offset);
        }
    }

    /**
     * An easing which exponentially eases.
     */
    public static class ExpoOut extends ExpoInOut {
        /**
         * @param base the base of the exponent
         * @param steepness how fast expansion will occur
         */
        public ExpoOut(float base, float steepness) {
            super(base, steepness);
        }

        @Override public float ease(float t) {
            // This mirrors ExpoIn: t=0 gives 1 - 1 = 0 and t=1 gives 1 - 0 = 1.
            return 1 - scale * ((float) Math.pow(base, -steepness * t) - offset);
        }
    }

    /**
     * An elastic easing in two halves. Each half is a sine wave under an exponential envelope that
     * grows toward the midpoint.
     */
    public static class ElasticInOut extends Easing {
        final float base, decay, frequency, amplitude;

        /**
         * Constructs the ElasticInOut.
         * @param base the base raised to a power
         * @param decay the speed of decay
         * @param frequency the number of cycles
         * @param amplitude the magnitude of the oscillation
         */
        public ElasticInOut(float base, float decay, int frequency, float amplitude) {
            this.base = base;
            this.decay = decay;
            this.amplitude = amplitude;
            // Stored in radians as π times the cycle count, negated for odd counts. A count of 7
            // is stored as about -21.99, and 6 as about 18.85.
            this.frequency = (frequency % 2 == 0 ? 1 : -1) * (3.1415927f * frequency);
        }

        @Override public float ease(float t) {
            if (t <= 0.5f) {
                t = 2 * t;
                // The envelope rises from base^-decay at t=0 (1/1024 for base 2 and decay 10) to 1
                // at the midpoint. The sine is 0 at t=0, so ease(0) is 0.
                float value = (float) Math.pow(base, decay * (t - 1));
                return value * FastMath.sin(t * frequency) * amplitude / 2f;
            }
            // The second half mirrors the first, so t=1 maps to 0 here and ease(1) is 1 - 0.
            t = 2 * (1 - t);
            float value = (float) Math.pow(base, decay * (t - 1));
            return 1 - value * FastMath.sin(t * frequency) * amplitude / 2f;
        }
    }

    /**
     * An elastic easing which decreases like a person swinging the hand.
     */
    public static class ElasticIn extends ElasticInOut {
        /**
         * Constructs the ElasticIn.
         * @param base the base raised to a power
         * @param decay the speed of decay
         * @param frequency the number of cycles
         * @param amplitude the magnitude of the oscillation
         */
        public ElasticIn(float base, float decay, int frequency, float amplitude) {
            super(base, decay, frequency, amplitude);
        }

        @Override public float ease(float t) {
            if (t == 0) return 0f;
            t = 1 - t;
            float value = (float) Math.pow(base, decay * (t - 1));
            // Unlike the in-out halves, amplitude is not halved here.
            return 1 - value * FastMath.sin(t * frequency) * amplitude;
        }
    }

    /**
     * An elastic easing which increases like a person swinging the hand.
     */
    public static class ElasticOut extends ElasticInOut {
        /**
         * Constructs the ElasticOut.
         * @param base the base raised to a power
         * @param decay the speed of decay
         * @param frequency the number of cycles
         * @param amplitude the magnitude of the oscillation
         */
        public ElasticOut(float base, float decay, int frequency, float amplitude) {
            super(base, decay, frequency, amplitude);
        }

        @Override public float ease(float t) {
            if (t >= 0.99) return 1f; // Force exact result from .99 on.
            // The envelope grows from base^-decay at t=0 toward 1 near the end, so the swings
            // widen as t approaches 1.
            return (float) Math.pow(base, decay * (t - 1)) * FastMath.sin(t * frequency) * amplitude;
        }
    }

    /**
     * An easing which overshoots the end value.
     */
    public static class BackIn extends Easing {
        private final float overshoot;

        /**
         * Constructs this BackIn with the given overshoot amount.
         * @param overshoot the amount to overshoot by
         */
        public BackIn(float overshoot) {
            this.overshoot = overshoot;
        }

        @Override public float ease(float t) {
            // The curve dips below 0 before rising. With overshoot 2 the lowest value is about
            // -0.13 near t=0.44, while t=0 gives 0 and t=1 gives 1.
            return t * t * ((overshoot + 1) * t - overshoot);
        }
    }

    /**
     * An easing which overshoots the end value.
     */
    public static class BackOut extends Easing {
        private final float overshoot;

        /**
         * Constructs this BackOut with the given overshoot amount.
         * @param overshoot the amount to overshoot by
         */
        public BackOut(float overshoot) {
            this.overshoot = overshoot;
        }

        @Override public float ease(float t) {
            t = t - 1;
            // This mirrors BackIn. With overshoot 2 it peaks at about 1.13 near t=0.56 before
            // settling at 1.
            return t * t * ((overshoot + 1) * t + overshoot) + 1;
        }
    }

    /**
     * An easing which overshoots the start and end values.
     */
    public static class BackInOut extends Easing {
        private final float overshoot;

        public BackInOut(float overshoot) {
            // Doubled here, so BACK_IN_OUT's 1.5 acts as an overshoot of 3 within each half.
            this.overshoot = overshoot * 2f;
        }

        @Override public float ease(float t) {
            // Each half is the in or out curve compressed into half the range, and both give 0.5
            // at t=0.5.
            if (t <= 0.5f) {
                t = t * 2f;
                return (t * t * ((overshoot + 1) * t - overshoot)) / 2f;
            }
            else {
                t = t * 2f - 2f;
                return (t * t * ((overshoot + 1) * t + overshoot)) / 2f + 1f;
            }
        }
    }

    /**
     * An easing which bounces like a ball a few times before stopping at the end value.
     */
    public static class BounceOut extends Easing {
        /**
         * widths[i] is the share of the range arc i spans. heights[i] is how far arc i drops below
         * 1 at its middle. Because heights[0] is 1, the first arc starts from 0.
         */
        final float[] widths, heights;

        /**
         * Constructs a BounceOut with the given number of bounces.
         * @param bounces a number ranging from [2,5]
         * @throws IllegalArgumentException if bounces < 2 or bounces > 5
         */
        public BounceOut(int bounces) {
            // Only 2 to 5 bounces have tables, so the switch needs no default.
            if (bounces < 2 || bounces > 5) throw new IllegalArgumentException("bounces cannot be < 2 or > 5: " + bounces);
            widths = new float[bounces];
            heights = new float[bounces];
            heights[0] = 1;
            switch (bounces) {
                case 2:
                    widths[0] = 0.6f;
                    widths[1] = 0.4f;
                    heights[1] = 0.33f;
                    break;
                case 3:
                    widths[0] = 0.4f;
                    widths[1] = 0.4f;
                    widths[2] = 0.2f;
                    heights[1] = 0.33f;
                    heights[2] = 0.1f;
                    break;
                case 4:
                    widths[0] = 0.34f;
                    widths[1] = 0.34f;
                    widths[2] = 0.2f;
                    widths[3] = 0.12f;
                    heights[1] = 0.26f;
                    heights[2] = 0.11f;
                    heights[3] = 0.03f;
                    break;
                case 5:
                    widths[0] = 0.3f;
                    widths[1] = 0.3f;
                    widths[2] = 0.2f;
                    widths[3] = 0.1f;
                    widths[4] = 0.1f;
                    heights[1] = 0.45f;
                    heights[2] = 0.3f;
                    heights[3] = 0.15f;
                    heights[4] = 0.06f;
                    break;
            }
            // Only the falling half of the first arc is used, so it is stored at double width and
            // ease starts halfway into it.
            widths[0] *= 2;
        }

        @Override public float ease(float t) {
            float width = 0, height = 0;
            // With 4 bounces the first arc is 0.68 wide, so t=0 lands at 0.34, its middle, and
            // ease(0) is 1 - 1 = 0.
            t += widths[0] / 2;
            int n = widths.length;
            // Finds the arc containing t. If t runs past all widths, height stays 0 and the result
            // is 1.
            for (int i = 0; i < n; i++) {
                width = widths[i];
                if (t <= width) {
                    height = heights[i];
                    break;
                }
                t -= width;
            }
            // With u as the position within the arc, the next lines compute 1 - 4·height·u·(1 -
            // u). That value dips by height at the arc's middle and is 1 at its ends.
            t /= width;
            float z = 4 / width * height * t;
            return 1 - (z - z * t) * width;
        }
    }

    /**
     * An easing which bounces like a ball then overshoots a bit before stopping at the start and
     * end values.
     */
    public static class BounceInOut extends BounceOut {
        public BounceInOut(int bounces) {
            super(bounces);
        }

        /**
         * Replaces the first arc with a straight ramp from 0 to 1 over the original first width;
         * later arcs come from BounceOut. With 4 bounces, t=0.17 gives 0.5.
         */
        private float bounceInHalf(float t) {
            float v = widths[0] / 2f + t;
            return (v < widths[0]) ? v / (widths[0] / 2f) - 1f : super.ease(t);
        }

        @Override public float ease(float t) {
            // The first half runs the bounce backwards on 1 - 2t and flips it, and the second half
            // uses 2t - 1. Both are scaled into half the range and meet at 0.5.
            return (t <= 0.5f) ? (1f - this.bounceInHalf(1f - t * 2f)) / 2f : this.bounceInHalf(t*2f - 1f) / 2f + 0.5f;
        }
    }

    /**
     * An easing which bounces like a ball a few times before starting and stopping at the end value.
     */
    public static class BounceIn extends BounceOut {
        /**
         * Constructs a BounceIn with the given number of bounces.
         * @param bounces a number ranging from [2,5]
         * @throws IllegalArgumentException if bounces < 2 or bounces > 5
         */
        public BounceIn(int bounces) {
            super(bounces);
        }

        @Override public float ease(float t) {
            // This is a point mirror of BounceOut, so the bounces happen near the start.
            return 1 - super.ease(1 - t);
        }
    }
}
