/*
 * Robolectric tests for the picore rendering stack. The main test chooses an EGL config, starts a
 * GlExecutor context, and renders a quad textured from an 8×4 bitmap into an 8×4 texture.
 * Rendering must happen on the executor's GL thread with a current context, and the results go
 * into an array that the test thread reads afterwards. The same test then checks that releasing
 * the quad unloads it through the executor. Two smaller tests read the native texture and
 * renderbuffer limits and round-trip Color4 through ARGB.
 */
package com.renlenex.picore.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renlenex.picore.gles.Glnative;
import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.imaging.ImageData2;
import com.renlenex.picore.nativeunits.NativeWrapper;
import com.renlenex.picore.temp.Color4;
import com.renlenex.picore.temp.IntPoint;
import com.renlenex.picore.temp.gles2.GlPixelReader;
import com.renlenex.pieffects.renderer.EglConfigChoosers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.FutureTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import garteto.util.EglContextParams;
import garteto.util.GlExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameRendererTest {
    @Test
    public void quadRendersIntoTextureOnGlThreadAndUnloadsThere() throws Exception {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGLConfig config = new EglConfigChoosers.ComponentSizeChooser(8, 8, 8, 8, 0, 0, 2).chooseConfig(egl, display);
        final GlExecutor executor = new GlExecutor();
        // The context must be set up before any task runs on the executor.
        executor.initContext(new EglContextParams(display, null, config, 2));
        final ImageData2 image = new ImageData2(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        final GLQuadInstruction quad = new GLQuadInstruction(executor);
        // The Runnable cannot assign local variables, so it writes thread name, context, bitmap
        // and framebuffer size into this array for the test thread to check.
        final Object[] out = new Object[4];

        FutureTask<Void> render = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                out[0] = Thread.currentThread().getName();
                out[1] = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
                GlTexture target = new GlTexture(executor, 8, 4);
                quad.getTexture(0).setInput(new GlTexture(executor, image));
                new FrameRenderer(executor).render(quad, target);
                out[2] = GlPixelReader.toBitmap(target);
                out[3] = quad.getFramebufferSize();
            }
        }, null);
        executor.execute(render);
        // get() blocks until the GL thread finishes the task and rethrows any exception it threw,
        // so the checks below see finished results.
        render.get();
        assertTrue(((String) out[0]).contains("glthread"));
        assertNotEquals(EGL10.EGL_NO_CONTEXT, out[1]);
        assertTrue(quad.isLoaded());
        assertEquals(8, ((Bitmap) out[2]).getWidth());
        // The framebuffer height follows the 4-pixel height of the target texture.
        assertEquals(4, ((IntPoint) out[3]).y);

        // The empty task is queued after release. Waiting on it gives GL-thread work queued before
        // it a chance to run before isLoaded is checked.
        quad.release();
        FutureTask<Void> after = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        executor.execute(after);
        after.get();
        assertFalse(quad.isLoaded());
        executor.release();
    }

    @Test
    public void nativeLimitsComeFromRenderer() {
        // Allocating and freeing a one-byte native buffer exercises the native code before the
        // limits are read.
        NativeWrapper.freeNativeBuffer(NativeWrapper.allocNativeBuffer(1));
        assertEquals(4096, Glnative.getMaximumTextureSize());
        assertEquals(4096, Glnative.getMaximumRenderbufferSize());
    }

    @Test
    public void color4PacksItsChannelsAsArgb() {
        // Converting red to Color4 and back, and Color4.BLUE to ARGB, must give the platform's
        // exact colour ints.
        assertEquals(Color.RED, Color4.fromArgb(Color.RED).toArgb());
        assertEquals(Color.BLUE, Color4.BLUE.toArgb());
    }
}
