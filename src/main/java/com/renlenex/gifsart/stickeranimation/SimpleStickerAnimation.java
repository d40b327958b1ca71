/*
 * Loads frames synchronously by storing the given bitmap as the only frame, so subclasses animate
 * it purely through canvas changes in drawFrame.
 */
package com.renlenex.gifsart.stickeranimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

/**
 * Base class for animations drawn from the single source bitmap
 */
public abstract class SimpleStickerAnimation extends StickerAnimation {

    public SimpleStickerAnimation(Parcel source) {
        super(source);
    }

    public SimpleStickerAnimation(AnimationType type) {
        super(type);
    }

    @Override
    public void loadFrames(Context context, Bitmap bitmap) {
        // Any earlier frame is dropped, not recycled; listeners get the bitmap's own size once and
        // are then cleared.
        frames.clear();
        frames.add(bitmap);
        for (FrameListener listener : listeners) {
            listener.onSizeChanged(bitmap.getWidth(), bitmap.getHeight());
        }
        clearListeners();
    }

}
