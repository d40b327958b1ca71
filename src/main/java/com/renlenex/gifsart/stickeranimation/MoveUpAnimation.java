/*
 * Slides the sticker up from below, holds it, then sends it back down out of view, with the eased
 * progress from MoveAnimation setting how far in it is.
 */
package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

public class MoveUpAnimation extends MoveAnimation {

    public static final Parcelable.Creator<MoveUpAnimation> CREATOR = new Parcelable.Creator<MoveUpAnimation>() {

        @Override
        public MoveUpAnimation createFromParcel(Parcel source) {
            return new MoveUpAnimation(source);
        }

        @Override
        public MoveUpAnimation[] newArray(int size) {
            return new MoveUpAnimation[size];
        }
    };

    public MoveUpAnimation(Parcel source) {
        super(source);
    }

    public MoveUpAnimation() {
        super(AnimationType.SLIDE_UP);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        if (frames.size() == 0) return;

        float delta = easeProgress(progress);
        // y runs from height, below the box, to 0; from progress 0.25 to just before 0.63 delta is
        // 1 and the sticker sits in place, and from 0.9 on it is a full height down.
        float y = (1 - delta) * height;

        canvas.translate(0, y);
    }
}
