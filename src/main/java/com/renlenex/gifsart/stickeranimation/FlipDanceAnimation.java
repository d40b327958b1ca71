/*
 * Mirrors the sticker left to right during two windows of the animation and leaves it unchanged
 * otherwise; the single source bitmap comes from the inherited loading.
 */
package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

public class FlipDanceAnimation extends SimpleStickerAnimation {

    public static final Parcelable.Creator<FlipDanceAnimation> CREATOR = new Parcelable.Creator<FlipDanceAnimation>() {

        @Override
        public FlipDanceAnimation createFromParcel(Parcel source) {
            return new FlipDanceAnimation(source);
        }

        @Override
        public FlipDanceAnimation[] newArray(int size) {
            return new FlipDanceAnimation[size];
        }
    };

    public FlipDanceAnimation(Parcel source) {
        super(source);
    }

    public FlipDanceAnimation() {
        super(AnimationType.DANCE);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        // Both ranges include their start and exclude their end, so progress 0.3 or 0.8 flips the
        // sticker while 0.56 and 0.6 do not.
        if (progress >= 0.28 && progress < 0.56
                || progress >= 0.77 && progress < 0.88) {
            // Scaling x by -1 about the center keeps the mirrored image inside the same box.
            canvas.scale(-1, 1, width / 2, height / 2);
        }
    }
}
