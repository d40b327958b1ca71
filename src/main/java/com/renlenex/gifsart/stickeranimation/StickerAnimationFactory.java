/*
 * Lists the available animation types and builds the animation object for one of them. Each type
 * carries the effect name handed to the effects renderer, a display string resource and a preview
 * asset name. createAnimation returns a canvas-driven subclass for seven types and, for the rest,
 * the base StickerAnimation, which renders frames through the effect.
 */
package com.renlenex.gifsart.stickeranimation;

import com.renlenex.gifsart.R;

public class StickerAnimationFactory {


    /**
     * Constant names are what the parcel stores through enum serialization, and
     * StickerAnimation.equals compares the constants themselves.
     */
    public static enum AnimationType {
        DANCE("FlipDance", R.string.dance_animation, "flipdance"),
        SPIN("SpinAnimation", R.string.spin_animation, "spinanimation"),
        RAIN("RainAnimation", R.string.rain_animation, "rainanimation"),
        TADAAM("CartoonAnimation", R.string.tadaan_animation, "cartoonanimation"),
        FLOW("FisheyeEscapingAnimation", R.string.flow_animation, "fisheyeescapinganimation"),
        SHAKE("FlipFlop", R.string.shake_animation, "flipflop"),
        GLARE("GleamAnimation", R.string.glare_animation, "gleamanimation"),
        DISTORT("StretchDistortion", R.string.distort_animation, "stretchdistortion"),
        SLIDE_DOWN("CreepdownAnimation", R.string.slide_down_animation, "creepdownanimation"),
        SLIDE_RIGHT("CreeprightAnimation", R.string.slide_right_animation, "creeprightanimation"),
        SLIDE_UP("CreepupAnimation", R.string.slide_up_animation, "creepupanimation");

        /**
         * StickerAnimation.loadFrames passes this to EffectsContext.createEffect.
         */
        private String originalName;
        private int displayNameResId;
        private String previewAssetName;

        AnimationType(String animationName, int animationDisplayNameResId, String previewAssetName) {
            this.originalName = animationName;
            this.displayNameResId = animationDisplayNameResId;
            this.previewAssetName = previewAssetName;
        }

        public String getOriginalName() {
            return originalName;
        }

        public int getDisplayNameResId() {
            return displayNameResId;
        }

        public String getPreviewAssetName() {
            return previewAssetName;
        }
    }

    /**
     * The switch has no default branch, and a null argument throws NullPointerException when it is
     * switched on.
     */
    public static StickerAnimation createAnimation(AnimationType animation) {
        switch (animation) {
            case SPIN:
                return new SpinAnimation();
            case TADAAM:
                return new CartoonAnimation();
            case SHAKE:
                return new FlipFlopAnimation();
            case DANCE:
                return new FlipDanceAnimation();
            case SLIDE_UP:
                return new MoveUpAnimation();
            case SLIDE_RIGHT:
                return new MoveRightAnimation();
            case SLIDE_DOWN:
                return new MoveDownAnimation();
        }
        // RAIN, FLOW, GLARE and DISTORT reach this line.
        return new StickerAnimation(animation);
    }
}
