package com.renlenex.gifsart.stickeranimation;

import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.gifsart.stickeranimation.StickerAnimationFactory.AnimationType;

/**
 * Plays the sticker unclipped for the first third, then reveals it through a circle that grows
 * from the center.
 */
public class CartoonAnimation extends SimpleStickerAnimation {

    public static final Parcelable.Creator<CartoonAnimation> CREATOR = new Parcelable.Creator<CartoonAnimation>() {

        @Override
        public CartoonAnimation createFromParcel(Parcel source) {
            return new CartoonAnimation(source);
        }

        @Override
        public CartoonAnimation[] newArray(int size) {
            return new CartoonAnimation[size];
        }
    };

    public CartoonAnimation(Parcel source) {
        super(source);
    }

    public CartoonAnimation() {
        super(AnimationType.TADAAM);
    }

    @Override
    public void drawFrame(Canvas canvas, float width, float height, float progress) {
        // progress before which the sticker is drawn without clipping
        float part = 0.33f;

        if (!(progress < part)) { // cartoon part

            // Starts at 0 when progress is 0.33 and reaches 1 at the end; for example, progress 0.5
            // gives (0.5 - 0.33) / 0.67 ≈ 0.25.
            float percent = (progress - part) / (1 - part); // scaled progress after the unclipped part

            // cartoon radius for center
            float radius = (float)Math.sqrt(width * width + height * height) / 2;


            Path cartoonPath = new Path();
            cartoonPath.addCircle(width / 2, height / 2, radius * percent, Path.Direction.CW);

            canvas.clipPath(cartoonPath);
        }

    }

}
