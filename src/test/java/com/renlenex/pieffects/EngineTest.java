package com.renlenex.pieffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bolts.CancellationTokenSource;

import com.renlenex.pieffects.effect.Effect;
import com.renlenex.pieffects.effect.FishEyeEffect;
import com.renlenex.pieffects.effect.NativeTaskIDProvider;
import com.renlenex.pieffects.parameter.NumericParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

import garteto.keyframes.KeyframeAnimator;

/** The app's animation effects, created by name from their configs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineTest {
    private static final int W = 64, H = 64;
    private EffectsContext context;

    @Before
    public void setUp() {
        context = new EffectsContext(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void tearDown() {
        context.release();
    }

    private static float number(Effect effect, String name) {
        return ((NumericParameter<?>) effect.getParameter(name)).getNumber().floatValue();
    }

    @Test
    public void keyframesSetParametersAlongTheAnimation() {
        Effect gleam = context.createEffect("GleamAnimation");
        KeyframeAnimator.applyKeyframes(gleam, 0.5f);
        assertEquals(0.05f, number(gleam, "gleamOffset"), 1e-5f);
        // a keyframe without a type holds the previous value until it is reached
        Effect flipFlop = context.createEffect("FlipFlop");
        KeyframeAnimator.applyKeyframes(flipFlop, 0.3f);
        assertEquals(1f, number(flipFlop, "xFlip"), 0f);
        KeyframeAnimator.applyKeyframes(flipFlop, 0.6f);
        assertEquals(0f, number(flipFlop, "xFlip"), 0f);
    }

    /** Runs the fisheye kernel as FishEyeAnimationEffect does, with the effect's parameters. */
    private static ByteBuffer fisheye(Effect effect, ByteBuffer src, int taskId) {
        ByteBuffer dst = ByteBuffer.allocateDirect(W * H * 4);
        FishEyeEffect.fisheye4buf(src, dst, W, H, W, H, (int) number(effect, "x"), (int) number(effect, "y"),
                (int) number(effect, "radius"), true, taskId);
        return dst;
    }

    @Test
    public void flowFisheyeMagnifiesAroundItsCentreThenEscapes() {
        Effect flow = context.createEffect("FisheyeEscapingAnimation");
        // R holds 4 * x and G 4 * y of each pixel
        ByteBuffer src = ByteBuffer.allocateDirect(W * H * 4);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                src.put((byte) (4 * x)).put((byte) (4 * y)).put((byte) 0).put((byte) 255);
            }
        }
        src.rewind();
        NativeTaskIDProvider ids = new NativeTaskIDProvider(null);

        // at the start the lens sits at the centre (32, 32) with a radius of 40% of 64
        KeyframeAnimator.applyKeyframes(flow, 0f);
        ByteBuffer dst = fisheye(flow, src, ids.getTaskId());
        assertEquals(4 * 32, dst.get((32 * W + 32) * 4) & 0xFF);
        int inside = dst.get((32 * W + 42) * 4) & 0xFF;
        assertTrue("sampled nearer the centre: " + inside, inside > 4 * 32 && inside < 4 * 42);
        assertEquals(4 * 60, dst.get((32 * W + 60) * 4) & 0xFF);

        // at the end it has left the image
        KeyframeAnimator.applyKeyframes(flow, 1f);
        assertEquals(src, fisheye(flow, src, ids.getTaskId()));
        ids.release();

        // a cancelled token interrupts the kernel, which leaves the output untouched
        CancellationTokenSource cancel = new CancellationTokenSource();
        NativeTaskIDProvider cancelled = new NativeTaskIDProvider(cancel.getToken());
        int id = cancelled.getTaskId();
        cancel.cancel();
        KeyframeAnimator.applyKeyframes(flow, 0f);
        assertEquals(ByteBuffer.allocateDirect(W * H * 4), fisheye(flow, src, id));
    }
}
