/*
 * Declares native entry points for a face detector and a landmark detector from the face_detection
 * library, whose native state is kept as long handles.
 */
package com.renlenex.pitools.facedetection;

import android.graphics.Bitmap;

public class FaceDetectionManager {
    private static final String TAG = FaceDetectionManager.class.getSimpleName();

    static {
        System.loadLibrary("face_detection");
    }

    /**
     * Both handles start at zero, before any native init call has returned one.
     */
    private long fdHandle = 0, ldHandle = 0;
    private int detectedCount = 0;

    private native long initFD();

    private native long releaseFD(long fdHandle);

    private native long initLD(String modelPath, String configPath);

    private native long releaseLD(long ldHandle);

    private native int detectFaces(long fdHandle, Bitmap image, int[] rectRes, int[] angleRes, int[] sex, int[] age, int maxFaces);

    private native int detectLandmarks(long ldHandle, Bitmap image, int rectX, int rectY, int rectW, int rectH, int[] pointsX, int[] pointsY, int maxLandmarks);
}
