/*
 * Geometry helpers: distance, angle, rotation of a point about an origin, and computeFit.
 * computeFit scales a source size into a target box and centers it, either fitting inside the box
 * or covering it. It writes its results into the same FitParams it is given and returns that
 * object. toRect maps the output area back to source pixels.
 */
package garteto.util;

import android.graphics.PointF;
import android.graphics.Rect;

public class FitUtils {
    public static float distance(PointF p1, PointF p2) {
        return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }
    
    public static double angle(PointF p1, PointF p2) {
        // Angle in radians, in the range -π to π, of the vector from p2 to p1.
        return Math.atan2(p1.y - p2.y, p1.x - p2.x);
    }

    /**
     * Standard 2D rotation about origin: translate to origin, rotate, translate back.
     */
    public static PointF rotatePoint(PointF origin, PointF point, double radianAngle) {
        float translatedX = point.x - origin.x;
        float translatedY = point.y - origin.y;
        
        float xNew = (float) (translatedX * Math.cos(radianAngle) - translatedY * Math.sin(radianAngle));
        float yNew = (float) (translatedX * Math.sin(radianAngle) + translatedY * Math.cos(radianAngle));
        
        return new PointF(xNew + origin.x, yNew + origin.y);
    }

    public static FitParams computeFit(FitParams input) {
        if (input == null) {
            return null;
        }

        // The same object as input, so callers can ignore the return value and read their own
        // FitParams.
        FitParams result = input;

        final float srcW = input.sourceWidth;
        final float srcH = input.sourceHeight;
        final float fitW = input.fitWidth;
        final float fitH = input.fitHeight;
        final boolean upscale = input.allowUpscale;

        // Cover mode: the output is the whole fit box and the source is scaled until it overflows
        // on one axis. Example: source 200x100 (ratio 2) into 100x100 (ratio 1) gives scale 100 /
        // 100 = 1, and offsetX = (100 - 200) / 2 = -50.
        if (!input.fitInside) {
            // fill the fit area, scale and center the src
            result.outputWidth = fitW;
            result.outputHeight = fitH;
            // Float division, so a zero source side gives infinite or NaN ratios instead of
            // throwing.
            float srcRatio = srcW / srcH;
            float fitRatio = fitW / fitH;
            if (srcRatio > fitRatio) {
                result.scale = fitH / srcH;
            } else {
                result.scale = fitW / srcW;
            }

            result.offsetX = (result.outputWidth - srcW * result.scale) / 2.f;
            result.offsetY = (result.outputHeight - srcH * result.scale) / 2.f;
        } else {
            // everything inside, scale and center the src

            if (srcW <= fitW && srcH <= fitH && !upscale) {
                // no need to scale, src fits
                result.outputWidth = srcW;
                result.outputHeight = srcH;
                result.scale = 1;
            } else {
                // Fit-inside mode scales by the tighter axis. Example: source 200x100 into 100x100
                // gives scale 100 / 200 = 0.5 and output 100x50, then offsetY = (100 - 50) / 2 =
                // 25. The source is also shrunk this way when it is too large, even with upscaling
                // off.
                float srcRatio = srcW / srcH;
                float fitRatio = fitW / fitH;
                result.outputWidth = fitW;
                result.outputHeight = fitH;
                if (srcRatio > fitRatio) {
                    result.scale = fitW / srcW;
                    result.outputHeight = result.scale * srcH;
                } else {
                    result.scale = fitH / srcH;
                    result.outputWidth = result.scale * srcW;
                }
            }

            result.offsetX = (fitW - result.outputWidth) / 2.f;
            result.offsetY = (fitH - result.outputHeight) / 2.f;
        }

        return result;
    }

    public static class FitParams {
        public float sourceWidth;
        public float sourceHeight;
        public float fitWidth;
        public float fitHeight;
        public float offsetX;
        public float offsetY;
        public float outputWidth;
        public float outputHeight;
        public float scale;

        /**
         * The defaults are fit-inside with upscaling allowed.
         */
        public boolean allowUpscale = true;
        public boolean fitInside = true;

        /**
         * Gives the part of the source, in source pixels, that the output area covers, truncated
         * to int. For the cover example above, offset -50 at scale 1 gives 50,0 to 150,100.
         */
        public Rect toRect() {
            float x = -offsetX / scale;
            float y = -offsetY / scale;
            return new Rect((int) x, (int) y,
                            (int) (x + outputWidth / scale), (int) (y + outputHeight / scale));
        }

        @Override
        public String toString() {
            String s = "Source: " + sourceWidth + "x" + sourceHeight +
                    " Fit: " + fitWidth + "x" + fitHeight +
                    " Output: " + outputWidth + "x" + outputHeight +
                    " Scale: " + scale +
                    " CenterOffset: (" + offsetX + ", " + offsetY + ")";
            return s;
        }
    }
}
