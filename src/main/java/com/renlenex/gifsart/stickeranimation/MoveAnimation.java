package com.renlenex.gifsart.stickeranimation;

import android.os.Parcel;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

/**
 * Base class for moving and shifting animations
 */
public abstract class MoveAnimation extends SimpleStickerAnimation {

    public MoveAnimation(Parcel source) {
        super(source);
    }

    public MoveAnimation(AnimationType type) {
        super(type);
    }

    /**
     * Gradual appearance and disappearance
     * @param progress current progress 0 >> 1
     * @return modified progress
     */
    protected float easeProgress(float progress) {
        // Rises linearly from 0 to 1 by 0.25, holds 1 until 0.63, then falls to 0 by 0.9; 0.1
        // gives 0.4 and 0.765 gives 0.5.
        float delta; // piecewise - parts : in, hold, out, gone
        if (progress <= 0.25) {
            delta = 4 * progress;
        } else if (progress < 0.63) {
            delta = 1f;
        } else {
            delta = progress < 0.9 ? (0.9f - progress) / 0.27f : 0f;
        }
        return delta;
    }
}
