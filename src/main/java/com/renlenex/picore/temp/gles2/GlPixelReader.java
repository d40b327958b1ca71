/*
 * Reads a texture's pixels back into CPU memory as RGBA bytes by attaching the texture to one
 * shared framebuffer and calling glReadPixels. toBitmap wraps this with a native buffer to fill an
 * ARGB_8888 Bitmap, and a GL context must be current on the calling thread.
 */
package com.renlenex.picore.temp.gles2;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glReadPixels;
import static android.opengl.GLES20.glViewport;

import android.graphics.Bitmap;

import com.renlenex.picore.imaging.GlTexture;
import com.renlenex.picore.nativeunits.NativeWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GlPixelReader {
    /**
     * Shared by every call and built with no executor, so its framebuffer is never deleted on
     * disposal.
     */
    private static GlFramebuffer framebuffer = new GlFramebuffer(null);

    public static void readPixels(GlTexture texture, ByteBuffer buffer) {
        framebuffer.bind();

        framebuffer.attachTexture(texture);

        glViewport(0, 0, texture.getWidth(), texture.getHeight());

        glReadPixels(0,0, texture.getWidth(), texture.getHeight(), GL_RGBA, GL_UNSIGNED_BYTE, buffer);

        framebuffer.unbind();
    }

    public static Bitmap toBitmap(GlTexture texture) {
        Bitmap bitmap = Bitmap.createBitmap(texture.getWidth(), texture.getHeight(), Bitmap.Config.ARGB_8888);
        // Four bytes per pixel, so a 640x480 texture needs 1,228,800 bytes.
        ByteBuffer memory = NativeWrapper.allocNativeBuffer(texture.getWidth() * texture.getHeight() * 4);
        readPixels(texture, memory);
        ((Buffer) memory).clear();
        bitmap.copyPixelsFromBuffer(memory);
        ((Buffer) memory).clear();
        NativeWrapper.freeNativeBuffer(memory);

        framebuffer.unbind();
        return bitmap;
    }
}
