/*
 * Holds an RGBA color as four floats meant to stay in 0 to 1, converting to and from packed 8-bit
 * ARGB ints and printing as an RGBA hex string. The four-float constructor clamps, equality and
 * hashing both go through toArgb, and the static block builds shared named colors.
 */
package com.renlenex.picore.temp;

import android.graphics.Color;

public class Color4 {
   public static final Color4 TRANSPARENT;
   public static final Color4 CLEAR;
   public static final Color4 WHITE;
   public static final Color4 BLACK;
   public static final Color4 RED;
   public static final Color4 GREEN;
   public static final Color4 BLUE;
   public static final Color4 LIGHT_GRAY;
   public static final Color4 GRAY;
   public static final Color4 DARK_GRAY;
   public static final Color4 PINK;
   public static final Color4 GOLD;
   public static final Color4 YELLOW;
   public static final Color4 MAGENTA;
   public static final Color4 CYAN;
   public static final Color4 OLIVE;
   public static final Color4 PURPLE;
   public static final Color4 MAROON;
   public static final Color4 TEAL;
   public static final Color4 NAVY;
   /**
    * Direct writes to these channels are not clamped, and the no-argument constructor leaves all
    * four at zero; call clamp after changing them.
    */
   public float red;
   public float green;
   public float blue;
   public float alpha;
   private static float[] hsvScratch = new float[3];

   public Color4() {
   }

   public Color4(float r, float g, float b, float a) {
      this.red = r;
      this.green = g;
      this.blue = b;
      this.alpha = a;
      this.clamp();
   }

   /**
    * Pins each channel into 0 to 1 on its own, so 1.4 becomes 1 and -0.2 becomes 0; returns this
    * so calls can be chained.
    */
   public Color4 clamp() {
      if (this.red < 0.0F) {
         this.red = 0.0F;
      } else if (this.red > 1.0F) {
         this.red = 1.0F;
      }

      if (this.green < 0.0F) {
         this.green = 0.0F;
      } else if (this.green > 1.0F) {
         this.green = 1.0F;
      }

      if (this.blue < 0.0F) {
         this.blue = 0.0F;
      } else if (this.blue > 1.0F) {
         this.blue = 1.0F;
      }

      if (this.alpha < 0.0F) {
         this.alpha = 0.0F;
      } else if (this.alpha > 1.0F) {
         this.alpha = 1.0F;
      }

      return this;
   }

   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         Color4 color4 = (Color4)o;
         // Colors whose channels differ by less than one 1/255 step can compare equal, which keeps
         // equals in line with hashCode.
         return this.toArgb() == color4.toArgb();
      } else {
         return false;
      }
   }

   public int hashCode() {
      return this.toArgb();
   }

   // Packs the channels as alpha, red, green, blue from the highest byte down, as fromArgb reads them.
   public int toArgb() {
      // Channels are truncated, not rounded: a red of 0.5 gives (int)127.5 = 127.
      return (int)(this.alpha * 255.0F) << 24 | (int)(this.red * 255.0F) << 16 | (int)(this.green * 255.0F) << 8 | (int)(this.blue * 255.0F);
   }

   public String toString() {
      // toHexString prints the int as unsigned, so a full red that sets the top bit still gives
      // eight digits; the loop below pads smaller values, so transparent black prints as 00000000.
      String rrggbbaa = Integer.toHexString((int)(this.red * 255.0F) << 24 | (int)(this.green * 255.0F) << 16 | (int)(this.blue * 255.0F) << 8 | (int)(this.alpha * 255.0F));

      while(rrggbbaa.length() < 8) {
         rrggbbaa = "0" + rrggbbaa;
      }

      return rrggbbaa;
   }

   /**
    * Divides each 8-bit channel by 255; a round trip through toArgb can come back one step lower
    * because toArgb truncates.
    */
   public static Color4 fromArgb(int argb) {
      float r = (float)Color.red(argb) / 255.0F;
      float g = (float)Color.green(argb) / 255.0F;
      float b = (float)Color.blue(argb) / 255.0F;
      float a = (float)Color.alpha(argb) / 255.0F;
      return new Color4(r, g, b, a);
   }

   static {
      TRANSPARENT = new Color4(0.0F, 0.0F, 0.0F, 0.0F);
      // Same instance as TRANSPARENT.
      CLEAR = TRANSPARENT;
      WHITE = new Color4(1.0F, 1.0F, 1.0F, 1.0F);
      BLACK = new Color4(0.0F, 0.0F, 0.0F, 1.0F);
      RED = new Color4(1.0F, 0.0F, 0.0F, 1.0F);
      GREEN = new Color4(0.0F, 1.0F, 0.0F, 1.0F);
      BLUE = new Color4(0.0F, 0.0F, 1.0F, 1.0F);
      LIGHT_GRAY = new Color4(0.75F, 0.75F, 0.75F, 1.0F);
      GRAY = new Color4(0.5F, 0.5F, 0.5F, 1.0F);
      DARK_GRAY = new Color4(0.25F, 0.25F, 0.25F, 1.0F);
      PINK = new Color4(1.0F, 0.68F, 0.68F, 1.0F);
      GOLD = new Color4(1.0F, 0.78F, 0.0F, 1.0F);
      YELLOW = new Color4(1.0F, 1.0F, 0.0F, 1.0F);
      MAGENTA = new Color4(1.0F, 0.0F, 1.0F, 1.0F);
      CYAN = new Color4(0.0F, 1.0F, 1.0F, 1.0F);
      OLIVE = new Color4(0.5F, 0.5F, 0.0F, 1.0F);
      PURPLE = new Color4(0.5F, 0.0F, 0.5F, 1.0F);
      MAROON = new Color4(0.5F, 0.0F, 0.0F, 1.0F);
      TEAL = new Color4(0.0F, 0.5F, 0.5F, 1.0F);
      NAVY = new Color4(0.0F, 0.0F, 0.5F, 1.0F);
   }
}
