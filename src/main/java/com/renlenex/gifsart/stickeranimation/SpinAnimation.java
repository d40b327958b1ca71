/*
 * Turns the single sticker bitmap one full revolution over the animation inside a square whose
 * side is the bitmap's diagonal, so the corners stay inside at every angle. loadFrames sizes that
 * square, keeps the shrink factors and reports the square to listeners, and drawFrame applies
 * those factors.
 */
package com.renlenex.gifsart.stickeranimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

public class SpinAnimation extends SimpleStickerAnimation {

    public static final Creator<SpinAnimation> CREATOR = new Parcelable.Creator<SpinAnimation>() {

        @Override
        public SpinAnimation createFromParcel(Parcel source) {
            return new SpinAnimation(source);
        }

        @Override
        public SpinAnimation[] newArray(int size) {
            return new SpinAnimation[size];
        }
    };

    /**
     * These hold the bitmap size divided by the square side; they are set in loadFrames and stay 0
     * until it runs.
     */
    private float scaleX;
    private float scaleY;

    public SpinAnimation(Parcel source) {
        super(source);
    }

    public SpinAnimation() {
        super(AnimationType.SPIN);
    }


    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        // Canvas calls compose, so drawn content is scaled first, then centered, then turned about
        // the center; progress 0.25 gives a 90-degree turn.
        canvas.rotate(progress * 360, width / 2, height / 2);
        // With a 100 × 100 bitmap the side is 141 and scaleX is about 0.709, so on a 141-wide
        // canvas the offset is (141 - 100) / 2 = 20.5.
        canvas.translate((width - scaleX * width) / 2, (height - scaleY * height) / 2);
        canvas.scale(scaleX, scaleY);
    }

    @Override
    public Pair<Float, Float> computeSize(float width, float height) {
        // The int cast drops the fraction, so 300 × 400 gives 500 and 100 × 100 gives 141 rather
        // than 141.42.
        float newSide = (int) Math.sqrt(width * width + height * height);
        return new Pair<>(newSide, newSide);
    }

    @Override
    public void loadFrames(Context context, Bitmap bitmap) {

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        Pair<Float, Float> newSizes = computeSize(width, height);

        scaleX = width / newSizes.first;
        scaleY = height / newSizes.second;
        frames.clear();
        frames.add(bitmap);

        for (FrameListener listener : listeners) {
            listener.onSizeChanged(Math.round(newSizes.first), Math.round(newSizes.second));
        }
        clearListeners();


    }


}
