/*
 * Shows the sticker as loaded for the first half of the animation and mirrored left to right for
 * the second half.
 */
package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

public class FlipFlopAnimation extends SimpleStickerAnimation {

    public static final Parcelable.Creator<FlipFlopAnimation> CREATOR = new Parcelable.Creator<FlipFlopAnimation>() {

        @Override
        public FlipFlopAnimation createFromParcel(Parcel source) {
            return new FlipFlopAnimation(source);
        }

        @Override
        public FlipFlopAnimation[] newArray(int size) {
            return new FlipFlopAnimation[size];
        }
    };

    public FlipFlopAnimation(Parcel source) {
        super(source);
    }

    public FlipFlopAnimation() {
        super(AnimationType.SHAKE);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        // The comparison is strict, so at exactly 0.5 the sticker is still unflipped and 0.51
        // flips it.
        if (progress > 0.5) {
            // The pivot at the center mirrors the sticker in place, so it does not jump out of its
            // box.
            canvas.scale(-1, 1, width / 2, height / 2);
        }

    }
}
