/*
 * Slides the sticker in from the left, holds it, then moves it back out to the left; the eased
 * progress from MoveAnimation sets how far in it is.
 */
package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

public class MoveRightAnimation extends MoveAnimation {

    public static final Parcelable.Creator<MoveRightAnimation> CREATOR = new Parcelable.Creator<MoveRightAnimation>() {

        @Override
        public MoveRightAnimation createFromParcel(Parcel source) {
            return new MoveRightAnimation(source);
        }

        @Override
        public MoveRightAnimation[] newArray(int size) {
            return new MoveRightAnimation[size];
        }
    };

    public MoveRightAnimation(Parcel source) {
        super(source);
    }

    public MoveRightAnimation() {
        super(AnimationType.SLIDE_RIGHT);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        // The method returns before any translate when nothing is loaded, so the canvas stays as
        // given.
        if (frames.size() == 0) return;

        float delta = easeProgress(progress);
        // x runs from -width up to 0; on the way out, progress 0.765 gives delta (0.9 - 0.765) /
        // 0.27 = 0.5 and x = -width / 2.
        float x = (delta - 1) * width;

        canvas.translate(x, 0);
    }
}
