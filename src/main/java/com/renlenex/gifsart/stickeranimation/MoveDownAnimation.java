/*
 * Slides the sticker in from above, holds it in place, then slides it back up out of view, using
 * the eased progress from MoveAnimation as the fraction of the way in.
 */
package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

public class MoveDownAnimation extends MoveAnimation {

    public static final Parcelable.Creator<MoveDownAnimation> CREATOR = new Parcelable.Creator<MoveDownAnimation>() {

        @Override
        public MoveDownAnimation createFromParcel(Parcel source) {
            return new MoveDownAnimation(source);
        }

        @Override
        public MoveDownAnimation[] newArray(int size) {
            return new MoveDownAnimation[size];
        }
    };

    public MoveDownAnimation(Parcel source) {
        super(source);
    }

    public MoveDownAnimation() {
        super(AnimationType.SLIDE_DOWN);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        // With no frame loaded, the method returns before translating, so the canvas is left as
        // given.
        if (frames.size() == 0) return;

        float delta = easeProgress(progress);
        // A delta of 0 gives y = -height, fully above the box, and 1 gives 0; progress 0.125 gives
        // delta 0.5 and y = -height / 2.
        float y = (delta - 1) * height;

        canvas.translate(0, y);
    }
}
