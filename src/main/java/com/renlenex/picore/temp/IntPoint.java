/*
 * Immutable pair of int coordinates set once by the constructor.
 */
package com.renlenex.picore.temp;

public class IntPoint {
   public final int x;
   public final int y;

   public IntPoint(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
