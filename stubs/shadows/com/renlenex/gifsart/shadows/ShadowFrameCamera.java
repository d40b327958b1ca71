package com.renlenex.gifsart.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the camera device: Robolectric's ShadowCamera hands an empty picture to
 * takePicture's callbacks; this one hands the JPEG callback a frame of the preview's size (top half
 * pink, bottom half blue, so crop and rotation can be seen). setDisplayOrientation keeps only the
 * display angle and leaves the device's CameraInfo.orientation as it is, as a real camera does.
 * Everything else is ShadowCamera's.
 */
@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {
    @RealObject private Camera camera;
    private int displayOrientation;

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Paint top = new Paint();
        top.setColor(Color.MAGENTA);
        new Canvas(frame).drawRect(0, 0, size.width, size.height / 2, top);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
