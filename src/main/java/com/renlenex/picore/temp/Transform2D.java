/*
 * Wraps a MatrixTransform behind chainable scale, rotate and translate calls; instances come only
 * from create and createFromMatrix, since the constructor is private.
 */
package com.renlenex.picore.temp;

import java.io.Serializable;
import garteto.matrix.MatrixTransform;

public class Transform2D implements Serializable {
   private MatrixTransform matrix = new MatrixTransform();

   public static Transform2D create() {
      return new Transform2D();
   }

   public static Transform2D createFromMatrix(MatrixTransform matrix) {
      Transform2D transform2D = new Transform2D();
      // set and createFromMatrix pass state in through setFrom on the owned field, so the field
      // object itself is never replaced.
      transform2D.matrix.setFrom(matrix);
      return transform2D;
   }

   private Transform2D() {
      this.matrix.reset();
   }

   public Transform2D postScale(float scale) {
      this.matrix.scale(scale, scale);
      return this;
   }

   public Transform2D postRotate(float angle) {
      this.matrix.rotate(angle);
      return this;
   }

   public Transform2D postTranslate(float tx, float ty) {
      this.matrix.translate(tx, ty);
      return this;
   }

   /**
    * Returns the live field, so changes made through it alter this transform.
    */
   public MatrixTransform getMatrix() {
      return this.matrix;
   }

   public float getScale() {
      return this.matrix.getGlMatrix()[0];
   }

   public float[] getMatrixValues() {
      return this.matrix.getGlMatrix();
   }

   public Transform2D set(Transform2D other) {
      this.matrix.setFrom(other.matrix);
      return this;
   }

   public Transform2D set(MatrixTransform matrix) {
      this.matrix.setFrom(matrix);
      return this;
   }
}
