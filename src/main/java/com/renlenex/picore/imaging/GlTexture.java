/*
 * Owns one OpenGL ES 2.0 texture id and records its dimensions and byte count for accounting.
 * Textures are created empty, from an optional buffer, or uploaded from an ImageData2's bitmap,
 * and regions can later be replaced. Every GL call here acts on whatever texture is bound to
 * GL_TEXTURE_2D on the current thread's context. Deletion is posted to the executor, so it runs
 * where the GL context lives.
 */
package com.renlenex.picore.imaging;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.renlenex.picore.temp.ExecutorBase;
import com.renlenex.picore.temp.Logger;

import java.nio.ByteBuffer;

/**
 * Wrapper around OpenGL texture. Keeps handle of texture and it's size.
 */

public class GlTexture extends Image {

    /**
     * Runs the texture deletion in canDispose; when null or disposed, the texture is not deleted
     * here.
     */
    private ExecutorBase executor;

    public int textureId;

    public GlTexture(ExecutorBase executor, ImageData2 image) {
        this.executor = executor;
        loadFrom(image);
    }

    public GlTexture(ExecutorBase executor, int width, int height) {
        this(executor, width, height, false);
    }

    /**
     * Channels are recorded as 4 whatever iFormat says, so getByteCount is width*height*4.
     */
    public GlTexture(ExecutorBase executor, int width, int height, String Name, int iFormat, int format, int type, int minFilter, int magFilter, int wrapS, int wrapT) {
        this.executor = executor;

        super.setDimensions(width, height, 4);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("Texture generation error:" + GLES20.glGetError());
        }

        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT);

        // A null data pointer reserves storage without uploading pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, iFormat, width, height, 0, format, type, null);
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("Texture generation error:" + GLES20.glGetError());
        }

        textureId = textures[0];
        adjustSize(getByteCount());
    }

    public GlTexture(ExecutorBase executor, int width, int height, boolean isMask) {
        this(executor, width, height, isMask, null);
    }

    public GlTexture(ExecutorBase executor, int width, int height, boolean isMask, ByteBuffer buffer) {
        this.executor = executor;
        allocate(width, height, isMask ? 1 : 4, buffer);
    }

    /**
     * Applies to the texture currently bound, not a particular instance. An unpack alignment of 1
     * lets rows of width*channels bytes upload unpadded, so a 3-pixel-wide alpha row takes 3
     * bytes, not 4.
     */
    public static void setDefaultTexParameter(int scaleFilter) {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, scaleFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, scaleFilter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        Logger.logWarning("defaultTexParameter");
    }

    /**
     * Binding before setting parameters and uploading is required, because both act on the bound
     * texture. A null buffer leaves the contents undefined. One channel uses GL_ALPHA, anything
     * else GL_RGBA.
     */
    protected void allocate(int width, int height, int channels, ByteBuffer buffer) {
        super.setDimensions(width, height, channels);
        generateTexture();
        bind();
        setDefaultTexParameter(GLES20.GL_LINEAR);

        int type = channels == 1 ? GLES20.GL_ALPHA : GLES20.GL_RGBA;

        adjustSize(getByteCount());
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, type, width, height, 0,
                type, GLES20.GL_UNSIGNED_BYTE, buffer);
    }

    /**
     * Calling getBitmap converts the image to bitmap storage as a side effect. GLUtils picks the
     * format from the bitmap itself.
     */
    protected void loadFrom(ImageData2 image) {
        super.setDimensions(image.getWidth(), image.getHeight(), image.getBitmapConfig() == Bitmap.Config.ALPHA_8 ? 1 : 4);
        generateTexture();
        bind();
        setDefaultTexParameter(GLES20.GL_LINEAR);

        adjustSize(getByteCount());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image.getBitmap(), 0);
    }

    /**
     * Uses texture unit 0 and this texture's channel count for the format, so the image must match
     * it. The result reflects only the GL error flag read at the end.
     */
    public boolean updateSubRegion(int x, int y, ImageData2 image, int filter) {
        Logger.logWarning("GLTexture,ImageData updateSubRegion start ");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        setDefaultTexParameter(filter);
        int type = getChannels() == 1 ? GLES20.GL_ALPHA : GLES20.GL_RGBA;
        // Buffer images upload straight from native memory, avoiding a conversion to bitmap.
        if (image.getDataType() == DataType.BUF) {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, image.getWidth(), image.getHeight(), type, GLES20.GL_UNSIGNED_BYTE, image.getBuffer());
        } else {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, image.getBitmap(), type, GLES20.GL_UNSIGNED_BYTE);
        }

        Logger.logWarning("Gltexture, imageData update sub region stop");
        return GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

    private void generateTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        Logger.logWarning("genTexture");
        textureId = textures[0];
        Logger.logError("Generated texture = " + textureId);
    }

    public void bind() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        Logger.logWarning("bind");
    }

    public int getTextureId() {
        return textureId;
    }

    @Override
    public DataType getDataType() {
        return DataType.GL;
    }

    @Override
    public boolean isLeakAllowed() {
        return true;
    }

    @Override
    protected synchronized boolean canDispose() {
        // Also lowers the size count when the deletion cannot be posted.
        if (executor != null && !executor.isDisposed()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                }
            });
        }

        subtractSize(getByteCount());
        Logger.logWarning("free gltexture");
        return true;
    }
}
