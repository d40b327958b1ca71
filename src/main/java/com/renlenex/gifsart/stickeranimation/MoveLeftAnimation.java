/*
 * Slides the sticker in from the right edge, holds it, then moves it back out to the right, driven
 * by the eased progress from MoveAnimation.
 */
package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

public class MoveLeftAnimation extends MoveAnimation {

    public static final Parcelable.Creator<MoveLeftAnimation> CREATOR = new Parcelable.Creator<MoveLeftAnimation>() {

        @Override
        public MoveLeftAnimation createFromParcel(Parcel source) {
            return new MoveLeftAnimation(source);
        }

        @Override
        public MoveLeftAnimation[] newArray(int size) {
            return new MoveLeftAnimation[size];
        }
    };

    public MoveLeftAnimation(Parcel source) {
        super(source);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        if (frames.size() == 0) return;

        float delta = easeProgress(progress);
        // The offset runs from width, off to the right, down to 0; progress 0.1 gives delta 0.4
        // and x = 0.6 × width.
        float x = (1 - delta) * width;

        canvas.translate(x, 0);
    }
}
