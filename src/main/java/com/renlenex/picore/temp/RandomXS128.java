package com.renlenex.picore.temp;

import java.util.Random;

/**
 * A Random driven by the xorshift128+ generator: 128 bits of state, seeded through splitmix64 so
 * the state is never all zero.
 */
public class RandomXS128 extends Random {
    private long seed0;
    private long seed1;

    public RandomXS128() {
        super();
    }

    public RandomXS128(long seed) {
        super(seed);
    }

    @Override
    public synchronized void setSeed(long seed) {
        seed0 = splitMix64(seed);
        seed1 = splitMix64(seed0);
        if (seed0 == 0 && seed1 == 0) {
            seed1 = 1;
        }
    }

    @Override
    public synchronized long nextLong() {
        long s1 = seed0;
        final long s0 = seed1;
        seed0 = s0;
        s1 ^= s1 << 23;
        seed1 = s1 ^ s0 ^ (s1 >>> 18) ^ (s0 >>> 5);
        return seed1 + s0;
    }

    /**
     * The other Random methods draw their bits here, from the high bits of nextLong.
     */
    @Override
    protected int next(int bits) {
        return (int) (nextLong() >>> (64 - bits));
    }

    private static long splitMix64(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }
}
