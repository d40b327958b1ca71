/*
 * Keeps an Android 3x3 Matrix and a 16-float OpenGL-style 4x4 copy in step. Every mutator changes
 * the Matrix, rebuilds glMatrix and returns this for chaining. scale, translate and rotate
 * post-concatenate onto the current transform, while the set methods replace it. setFromArray
 * reads a 4x4 array in the same column-major layout, keeping its x, y and w rows and columns and
 * dropping z.
 */
package garteto.matrix;

import android.graphics.Matrix;

public class MatrixTransform {
    public final float[] glMatrix = new float[16];
    public final Matrix matrix = new Matrix();
    /**
     * Scratch array shared by every instance. getValues fills only its first nine entries.
     */
    private static final float[] tmpValues = new float[12];

    public MatrixTransform setFromArray(float[] arr) {
        float[] values = new float[9];

        // arr is column-major: arr[4] and arr[12] are row 0's y and translation entries, and row 3
        // supplies the perspective row.
        values[0] = arr[0];
        values[1] = arr[4];
        values[2] = arr[12];

        values[3] = arr[1];
        values[4] = arr[5];
        values[5] = arr[13];

        values[6] = arr[3];
        values[7] = arr[7];
        values[8] = arr[15];

        matrix.setValues(values);
        syncGlMatrix();
        return this;
    }

    public MatrixTransform setScale(float sx, float sy) {
        matrix.setScale(sx, sy);
        syncGlMatrix();
        return this;
    }

    public MatrixTransform setFrom(MatrixTransform value) {
        matrix.set(value.matrix);
        syncGlMatrix();
        return this;
    }

    public MatrixTransform scale(float sx, float sy) {
        matrix.postScale(sx, sy);
        syncGlMatrix();
        return this;
    }

    public MatrixTransform translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        syncGlMatrix();
        return this;
    }

    public MatrixTransform rotate(float degrees) {
        matrix.postRotate(degrees);
        syncGlMatrix();
        return this;
    }

    public MatrixTransform reset() {
        // Setting a scale of 1 by 1 replaces the matrix with the identity.
        matrix.setScale(1, 1);
        syncGlMatrix();
        return this;
    }

    // Copies the 3x3 matrix into the column-major 4x4 GL matrix.
    private void syncGlMatrix() {
        matrix.getValues(tmpValues);

        // Android's row-major values a,b,c / d,e,f / g,h,i go into GL columns. The z row and
        // column stay identity, so z passes through unchanged. For example, a translation of (5,
        // 7) lands in glMatrix[12] and glMatrix[13].
        glMatrix[0] = tmpValues[0];
        glMatrix[4] = tmpValues[1];
        glMatrix[8] = 0;
        glMatrix[12] = tmpValues[2];

        glMatrix[1] = tmpValues[3];
        glMatrix[5] = tmpValues[4];
        glMatrix[9] = 0;
        glMatrix[13] = tmpValues[5];

        glMatrix[2] = 0;
        glMatrix[6] = 0;
        glMatrix[10] = 1;
        glMatrix[14] = 0;

        glMatrix[3] = tmpValues[6];
        glMatrix[7] = tmpValues[7];
        glMatrix[11] = 0;
        glMatrix[15] = tmpValues[8];
    }

    public float[] getGlMatrix() {
        return glMatrix;
    }

    @Override
    public String toString() {
        // Prints glMatrix row by row, converting the column-major storage back into rows.
        return "[" + glMatrix[0] + "|" + glMatrix[4] + "|" + glMatrix[8] + "|" + glMatrix [12] + "]\n" +
                "[" + glMatrix[1] + "|" + glMatrix[5] + "|" + glMatrix[9] + "|" + glMatrix [13] + "]\n" +
                "[" + glMatrix[2] + "|" + glMatrix[6] + "|" + glMatrix[10] + "|" + glMatrix [14] + "]\n" +
                "[" + glMatrix[3] + "|" + glMatrix[7] + "|" + glMatrix[11] + "|" + glMatrix [15] + "]\n";
    }

}
