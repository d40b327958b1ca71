/*
 * Static bitmap helpers. trimTransparent crops away fully transparent borders using the rectangle
 * findContentBounds computes from a full copy of the pixels. scaleToFit resizes while keeping the
 * aspect ratio, either shrinking to fit inside a box or covering it. renderRotated draws a bitmap
 * rotated, optionally mirrored and scaled onto a new ARGB_8888 canvas whose long side is 1200
 * pixels for a positive scale. None of the methods recycle their input.
 */
package garteto.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.gifsart.model.Point;

public class BitmapTransforms {
    /**
     * Trims bitmap by removing transparent space on the sides
     *
     * @param originalBitmap original bitmap with transparent space on the sides
     * @return trimmed bitmap, or null if nothing is left
     */
    public static Bitmap trimTransparent(Bitmap originalBitmap) {
        Bitmap trimmedBitmap = null;
        Rect contentRect = findContentBounds(originalBitmap);
        int clippedWidth = contentRect.width();
        int clippedHeight = contentRect.height();
        // findContentBounds returns an empty rectangle for an all-transparent bitmap, which makes
        // this method return null instead of creating a zero-sized bitmap.
        if (clippedWidth != 0 && clippedHeight != 0) {
            trimmedBitmap = Bitmap.createBitmap(originalBitmap, contentRect.left, contentRect.top, clippedWidth, clippedHeight);
        }

        return trimmedBitmap;
    }

    /**
     * Returns the smallest rectangle holding every pixel whose ARGB value is not 0, with right and
     * bottom exclusive; an all-transparent or zero-sized bitmap gives Rect(0, 0, 0, 0).
     */
    public static Rect findContentBounds(Bitmap bitmap) {
        final int height = bitmap.getHeight();
        final int width = bitmap.getWidth();
        // Only an exact 0 counts as background, so a pixel with zero alpha but nonzero color
        // channels is treated as content.
        int transparentPixelColor = 0;
        int[] pixels = new int[width * height];
        // Copies every pixel into one int array; a 2000x2000 bitmap needs 16,000,000 bytes here.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        boolean contentTopFound = false;
        boolean contentLeftFound = false;
        boolean contentRightFound = false;
        boolean contentBottomFound = false;
        int leftSideX = 0;
        int rightSideX = 0;
        int topSideY = 0;
        int bottomSideY = 0;

        // The first column from the left that contains any content pixel gives the left edge; the
        // next loop finds the right edge the same way from the other side.
        for (int i = 0; i < width && !contentLeftFound; i++) {
            for (int j = 0; j < height; j++) {
                if (pixels[j * width + i] != transparentPixelColor) {
                    contentLeftFound = true;
                    leftSideX = i;
                    break;
                }
            }
        }

        for (int i = width - 1; i >= 0 && !contentRightFound; i--) {
            for (int j = 0; j < height; j++) {
                if (pixels[j * width + i] != transparentPixelColor) {
                    contentRightFound = true;
                    rightSideX = i;
                    break;
                }
            }
        }

        // Rows are checked only between the left and right edges, since no content lies outside
        // those columns.
        for (int j = 0; j < height && !contentTopFound; j++) {
            final int rowOffset = j * width;
            for (int i = leftSideX; i <= rightSideX; i++) {
                if (pixels[rowOffset + i] != transparentPixelColor) {
                    contentTopFound = true;
                    topSideY = j;
                    break;
                }
            }
        }


        for (int j = height - 1; j >= 0 && !contentBottomFound; j--) {
            final int rowOffset = j * width;
            for (int i = leftSideX; i <= rightSideX; i++) {
                if (pixels[rowOffset + i] != transparentPixelColor) {
                    contentBottomFound = true;
                    bottomSideY = j;
                    break;
                }
            }
        }

        // Finding a left edge means content exists, and the row scans then find it too. Example: a
        // 10x10 bitmap with one opaque pixel at x 3, y 5 gives Rect(3, 5, 4, 6).
        return contentLeftFound ? new Rect(leftSideX, topSideY, rightSideX + 1, bottomSideY + 1) : new Rect(0, 0, 0, 0);
    }

    /**
     * With center false the result fits inside width by height and is produced only when the
     * original is too big; with center true it always scales so the box is covered. Example for
     * 2000x1000 into 800x600: fit gives 800x400, cover gives 1200x600. Returns null for a null
     * original or a non-positive box.
     */
    public static Bitmap scaleToFit(Bitmap original, int width, int height, boolean center) {
        Bitmap result = null;
        if (original != null && width > 0 && height > 0) {
            final int originalWidth = original.getWidth();
            final int originalHeight = original.getHeight();
            if (center || originalWidth > width || originalHeight > height) {
                int w;
                int h;

                final double originalRatio = Float.valueOf(originalWidth) / originalHeight;
                final double ratio = Float.valueOf(width) / height;

                // A ratio is width over height. When fitting, a narrower source is bound by the
                // box height; when covering, a wider source is. Otherwise the width binds.
                if ((originalRatio > ratio && center) || (originalRatio < ratio && !center)) {
                    h = (int) (height);
                    w = (int) (height * originalRatio);
                } else {
                    w = (int) (width);
                    h = (int) (width / originalRatio);
                }
                result = Bitmap.createScaledBitmap(original, w, h, true);
            } else {
                // Returns the input instance itself, not a copy, so the caller must not recycle
                // the original while using the result.
                result = original;
            }
        }

        return result;
    }

    /**
     * scale is the canvas width-to-height ratio: 0.5 gives a 600x1200 canvas and 2 gives 1200x600.
     * The bitmap is scaled to cover the canvas and centered on it.
     */
    public static Bitmap renderRotated(Bitmap bitmap, float scale, int rotation, boolean flip) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        final int canvasTargetWidth = 1200;
        final int canvasTargetHeight = 1200;

        final int canvasWidth = scale < 1 ? (int) (canvasTargetWidth * scale) : canvasTargetWidth;
        final int canvasHeight = scale < 1 ? canvasTargetHeight : (int) (canvasTargetHeight / scale);

        Bitmap result = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);

        // At 90 or 270 degrees the bitmap's width lies along the canvas height, so the fit sides
        // are swapped.
        final boolean inverse = rotation % 180 == 90;

        final int fitWidth = inverse ? canvasHeight : canvasWidth;
        final int fitHeight = inverse ? canvasWidth : canvasHeight;
        final FitUtils.FitParams fitParams = new FitUtils.FitParams();
        fitParams.sourceWidth = width;
        fitParams.sourceHeight = height;

        fitParams.fitWidth = fitWidth;
        fitParams.fitHeight = fitHeight;
        fitParams.fitInside = false;

        // With fitInside false, the computed fitParams.scale is the factor the matrix below
        // applies.
        FitUtils.computeFit(fitParams);

        Rect croppedRect = fitParams.toRect();
        RectF fitRect = new RectF(0, 0, fitWidth, fitHeight);

        Point position = new Point(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
        // Order matters: move the bitmap's center to the origin, rotate about it, scale (a
        // negative x scale after rotation mirrors it across the canvas's vertical axis), then move
        // it to the canvas center.
        Matrix matrix = new Matrix();
        matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
        matrix.postRotate(rotation);
        matrix.postScale((flip ? -1 : 1) * fitParams.scale, fitParams.scale);
        matrix.postTranslate(position.getX(), position.getY());

        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));

        return result;
    }

}
