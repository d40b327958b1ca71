/*
 * Approximates sine, cosine and atan2 with precomputed float tables, and offers clamping and
 * tolerance checks. Sine and cosine index a 16384-entry sine table, while atan2 folds its input
 * into the first quadrant and reads a 128 by 128 table.
 */
package com.renlenex.picore.temp;

import java.util.Random;

public final class FastMath {
   static final int TABLE_SIZE = (int)Math.sqrt(16384.0D);
   private static final float INV_STEP = 1.0F / (float)(TABLE_SIZE - 1);
   public static Random random = new RandomXS128();

   public static float sin(float angleRad) {
      // 2607.5945 is 16384 / 2π; masking with 16383 wraps any angle, negatives included, so π/2
      // maps to index 4096.
      return SinTable.TABLE[(int)(2607.5945F * angleRad) & 16383];
   }

   public static float cos(float angleRad) {
      return SinTable.TABLE[(int)(2607.5945F * (1.5707964F + angleRad)) & 16383];
   }

   public static float sinDegrees(float angleDeg) {
      // 45.511112 is 16384 / 360, so 90 degrees maps to index 4096.
      return SinTable.TABLE[(int)(45.511112F * angleDeg) & 16383];
   }

   public static float cosDegrees(float angleDeg) {
      return SinTable.TABLE[(int)(45.511112F * (90.0F + angleDeg)) & 16383];
   }

   public static float atan2(float y, float x) {
      float add;
      float mul;
      // Negates coordinates into the first quadrant, keeping the sign in mul and a -π offset for
      // negative x to map the table angle back.
      if (x < 0.0F) {
         if (y < 0.0F) {
            y = -y;
            mul = 1.0F;
         } else {
            mul = -1.0F;
         }

         x = -x;
         add = -3.1415927F;
      } else {
         if (y < 0.0F) {
            y = -y;
            mul = -1.0F;
         } else {
            mul = 1.0F;
         }

         add = 0.0F;
      }

      // Scales the larger coordinate to TABLE_SIZE - 1 so both indices fall in 0 to 127: x 2, y 1
      // read row 63, column 127. A zero vector makes this infinite and falls back to Math.atan2.
      float invDiv = 1.0F / ((x < y ? y : x) * INV_STEP);
      float result;
      if (invDiv == Float.POSITIVE_INFINITY) {
         result = ((float)Math.atan2(y, x) + add) * mul;
      } else {
         // Table rows are indexed by the scaled y, columns by the scaled x.
         result = (Atan2Table.TABLE[(int)(invDiv * y) * TABLE_SIZE + (int)(x * invDiv)] + add) * mul;
      }

      return result;
   }

   public static float clamp(float number, float lowerBound, float upperBound) {
      return number < lowerBound ? lowerBound : (number > upperBound ? upperBound : number);
   }

   public static boolean isZero(float value) {
      return Math.abs(value) <= 1.0E-6F;
   }

   public static boolean isWithinBound(float value, float bound) {
      return Math.abs(value) <= bound;
   }

   public static boolean nearlyEqual(float a, float b) {
      return Math.abs(a - b) <= 1.0E-6F;
   }

   public static boolean isWithinTolerance(float a, float b, float tolerance) {
      return Math.abs(a - b) <= tolerance;
   }

   private static class SinTable {
      static final float[] TABLE = new float[16384];

      static {
         int i;
         for(i = 0; i < 16384; ++i) {
            // Samples the middle of each bin.
            TABLE[i] = (float)Math.sin(((float)i + 0.5F) / 16384.0F * 6.2831855F);
         }

         // Overwrites the entries for 0, 90, 180 and 270 degrees with exact values.
         for(i = 0; i < 360; i += 90) {
            TABLE[(int)((float)i * 45.511112F) & 16383] = (float)Math.sin((float)i * 0.017453292F);
         }

      }
   }

   private static class Atan2Table {
      static final float[] TABLE = new float[16384];

      static {
         for(int i = 0; i < FastMath.TABLE_SIZE; ++i) {
            for(int j = 0; j < FastMath.TABLE_SIZE; ++j) {
               float x0 = (float)i / (float)FastMath.TABLE_SIZE;
               float y0 = (float)j / (float)FastMath.TABLE_SIZE;
               TABLE[j * FastMath.TABLE_SIZE + i] = (float)Math.atan2((double)y0, (double)x0);
            }
         }

      }
   }
}
