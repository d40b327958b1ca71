/*
 * Builds Android 4x5 color matrices from an integer effect type and a value, optionally wrapped in
 * a color filter. createColorFilter and createColorMatrix both delegate to fillColorMatrix, which
 * picks a formula by type; types 5 and 6 map the value to a point on the gradientColors ramp
 * through gradientMatrixValues and interpolateGradient.
 */
package com.renlenex.picore.temp;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorMatrices {
   private static ColorMatrix scratchMatrix = new ColorMatrix();
   /**
    * Seven stops whose first and last entries are equal, so the ramp starts and ends on the same
    * color.
    */
   public static int[] gradientColors = new int[]{-65536, -65281, -16776961, -16711681, -16711936, -256, -65536};

   public ColorMatrices() {
   }

   public static ColorMatrixColorFilter createColorFilter(int type, int value) {
      return new ColorMatrixColorFilter(createColorMatrix(type, value));
   }

   public static ColorMatrix createColorMatrix(int type, int value) {
      ColorMatrix matrix = new ColorMatrix();
      fillColorMatrix(type, value, matrix);
      return matrix;
   }

   /**
    * Overwrites all twenty entries of matrix, whose rows give red, green, blue and alpha output as
    * weights of the inputs plus an offset; an unknown type throws IllegalArgumentException.
    */
   public static void fillColorMatrix(int type, int value, ColorMatrix matrix) {
      switch(type) {
      case 0:
         matrix.setSaturation((float)value / 50.0F);
         break;
      case 1:
         // Adds value - 100 to each color channel, so 100 is identity and 150 adds 50.
         float offset = (float)value - 100.0F;
         matrix.set(new float[]{1.0F, 0.0F, 0.0F, 0.0F, offset, 0.0F, 1.0F, 0.0F, 0.0F, offset, 0.0F, 0.0F, 1.0F, 0.0F, offset, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
         break;
      case 2:
         // Scales the color channels by value / 50, so 50 is identity and 100 doubles them.
         float finalValue = (float)value / 50.0F;
         matrix.set(new float[]{finalValue, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, finalValue, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, finalValue, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
         break;
      case 3:
         float sv = (float)value;
         matrix.set(new float[]{sv, sv, sv, 0.0F, -30720.0F, sv, sv, sv, 0.0F, -30720.0F, sv, sv, sv, 0.0F, -30720.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
         break;
      case 4:
         // Rotates hue by value degrees; at 0, cos 1 and sin 0 reduce the matrix to identity.
         float angle = (float)(3.14159D * (double)value / 180.0D);
         float cos = (float)Math.cos(angle);
         float sin = (float)Math.sin(angle);
         matrix.set(new float[]{0.213F + cos * (1.0F - 0.213F) + sin * -0.213F, 0.715F + cos * -0.715F + sin * -0.715F, 0.072F + cos * -0.072F + sin * (1.0F - 0.072F), 0.0F, 0.0F, (float)((double)(0.213F + cos * -0.213F) + (double)sin * 0.143D), (float)((double)(0.715F + cos * (1.0F - 0.715F)) + (double)sin * 0.14D), (float)((double)(0.072F + cos * -0.072F) + (double)sin * -0.283D), 0.0F, 0.0F, 0.213F + cos * -0.213F + sin * -(1.0F - 0.213F), 0.715F + cos * -0.715F + sin * 0.715F, 0.072F + cos * (1.0F - 0.072F) + sin * 0.072F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
         break;
      case 5:
         matrix.set(gradientMatrixValues(value, false));
         break;
      case 6:
         matrix.set(gradientMatrixValues(value, true));
         break;
      case 7:
         matrix.set(new float[]{0.393F, 0.769F, 0.189F, 0.0F, 0.0F, 0.349F, 0.686F, 0.168F, 0.0F, 0.0F, 0.272F, 0.534F, 0.131F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
         break;
      default:
         throw new IllegalArgumentException();
      }

   }

   /**
    * Takes the ramp color at hue / 255. Without opacity, output color is input plus ramp color and
    * alpha is the input color sum times a / 765; with opacity, color is ramp minus input and alpha
    * is a minus 0.001 times a/255 times that sum.
    */
   public static float[] gradientMatrixValues(int hue, boolean opacity) {
      float procent = (float)hue / 255.0F;
      int argb = interpolateGradient(gradientColors, procent);
      int a = argb >> 24 & 255;
      int r = argb >> 16 & 255;
      int g = argb >> 8 & 255;
      int b = argb & 255;
      float ft = opacity ? -0.001F : 0.333333F;
      float alpha = (float)a / 255.0F * ft;
      float off = opacity ? 1.0F * (float)a : 0.0F;
      float v = opacity ? -1.0F : 1.0F;
      return new float[]{v, 0.0F, 0.0F, 0.0F, (float)r, 0.0F, v, 0.0F, 0.0F, (float)g, 0.0F, 0.0F, v, 0.0F, (float)b, alpha, alpha, alpha, 0.0F, off};
   }

   private static int interpolateGradient(int[] colors, float procent) {
      int c;
      if (procent <= 0.0F) {
         c = colors[0];
      } else if (procent >= 1.0F) {
         c = colors[colors.length - 1];
      } else {
         // Maps procent onto the six gaps between stops: 0.25 gives x 1.5, so stops 1 and 2 blend
         // halfway; procent is below 1 here, so index + 1 stays in range.
         float x = ((float)colors.length - 1.0F) * procent;
         int index = (int)x;
         x -= (float)index;
         int c0 = colors[index];
         int c1 = colors[index + 1];
         int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), x);
         int r = lerpChannel(Color.red(c0), Color.red(c1), x);
         int g = lerpChannel(Color.green(c0), Color.green(c1), x);
         int b = lerpChannel(Color.blue(c0), Color.blue(c1), x);
         c = Color.argb(a, r, g, b);
      }

      return c;
   }

   private static int lerpChannel(int a, int b, float x) {
      // Rounds the scaled difference before adding the start, so lerpChannel(0, 255, 0.5) gives
      // 128.
      return Math.round(x * (float)(b - a)) + a;
   }
}
