/*
 * For each name from AnimationEffectFactory, builds a fresh EffectsContext and EffectsRenderer,
 * sets the renderer on the context before creating the effect, and has it animate a 40x30 solid
 * sticker; it expects 41 frames and releases both objects before the next name.
 */
package garteto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import bolts.CancellationTokenSource;
import bolts.Task;

import com.renlenex.pieffects.EffectsContext;
import com.renlenex.pieffects.effect.Effect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import garteto.effects.AnimationEffectFactory;

/** The editor's way into the engine: each animation name renders its frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EffectsRendererTest {
    @Test
    public void everyAnimationNameRendersItsFrames() throws Exception {
        Bitmap sticker = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(0xFF3366CC);
        for (String name : AnimationEffectFactory.listEffectNames()) {
            EffectsContext context = new EffectsContext(RuntimeEnvironment.getApplication(), null);
            EffectsRenderer renderer = new EffectsRenderer(20, 2.0f);
            context.setRenderer(renderer);
            Effect effect = context.createEffect(name);
            Task<List<Bitmap>> frames = renderer.animate(sticker, effect, new CancellationTokenSource().getToken());
            frames.waitForCompletion();
            assertNull(name, frames.getError());
            assertEquals(name, 41, frames.getResult().size());
            // Index 40 is the last of the 41 frames, and it must keep the sticker's width of 40.
            assertEquals(name, 40, frames.getResult().get(40).getWidth());
            renderer.release();
            context.release();
        }
    }
}
