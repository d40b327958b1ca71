package com.renlenex.gifsart.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlenex.gifsart.model.FlashState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import garteto.util.BitmapTransforms;
import garteto.util.CameraUtils;
import garteto.util.FileUtils;
import garteto.util.PermissionUtils;

/**
 * Draws a view that shows camera preview. It calculates suitable camera resolution automatically
 * and supports camera switching/flash.
 */
public class CustomCameraPreview extends SurfaceView {
    private SurfaceHolder holder;
    private Camera camera;
    private int cameraId;
    /**
     * Height in pixels of the preview area kept in captured photos; takePicture divides the view
     * width by it.
     */
    private float visibleHeight;
    private int cameraRatio;

    public CustomCameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CustomCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomCameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        cameraRatio = 0;
        holder = getHolder();
        cameraId = 0;
        // Ties the camera to the surface: it is opened when the surface appears and released when
        // it goes away.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Reopens the camera with the current id, because surfaceDestroyed released the
                // previous instance.
                setCameraId(cameraId);
                startPreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // startPreview reuses an open camera, so this only restarts the preview and does
                // not reopen the camera.
                if (holder.getSurface() != null) {
                    startPreview();
                }
            }
        });
    }

    /**
     * Set OR switch camera to the given one.
     *
     * @param camId Id of camera to switch to.
     */
    public void setCameraId(int camId) {
        // The id is stored even without permission, so a later surfaceCreated or startPreview
        // opens the same camera.
        cameraId = camId;
        if (PermissionUtils.hasCameraPermission(getContext())) {
            // The open camera must be released before Camera.open is called again.
            stopPreview();
            camera = Camera.open(camId);
            Surface surface = holder.getSurface();
            // Configuration needs a valid surface. Without one the camera stays open but
            // unconfigured until surfaceCreated calls this again.
            if (surface != null && surface.isValid()) {
                try {
                    // Preview size and other parameters may only be changed while the preview is
                    // stopped.
                    camera.stopPreview();
                    camera.setParameters(getDefaultParams());
                    camera.setDisplayOrientation(CameraUtils.getCameraDisplayOrientation(getContext(), camId));
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Start camera preview, previously initializing camera instance if necessary.
     */
    public void startPreview() {
        // Opens the camera lazily. Without camera permission it stays null and nothing starts.
        if (camera == null) {
            setCameraId(cameraId);
        }
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Stop camera. Do nothing if it is already stopped.
     */
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Configure camera parameters, such as preview resolution to values suitable for an ordinary app.
     */
    private Camera.Parameters getDefaultParams() {
        // Requires an open camera. Either size falls back to the camera's current value when no
        // 4:3 size exists.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = chooseSize(parameters.getSupportedPreviewSizes());
        Camera.Size pictureSize = chooseSize(parameters.getSupportedPictureSizes());

        if (previewSize == null) {
            previewSize = parameters.getPreviewSize();
        }
        if (pictureSize == null) {
            pictureSize = parameters.getPictureSize();
        }

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        parameters.setFocusMode(CameraUtils.getFocusMode(parameters.getSupportedFocusModes()));
        return parameters;
    }

    /**
     * Keeps only exact 4:3 sizes, sorts them by width and picks the first one taller than 1200,
     * else the largest. Returns null when there is no 4:3 size. Example: 640x480, 1600x1200,
     * 2048x1536 picks 2048x1536, because 1200 is not above 1200.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        List<Camera.Size> resolutions = new ArrayList<>();
        for (Camera.Size size : sizes) {
            // Integer cross-multiplication avoids float rounding. Example: 1600*3 == 1200*4 ==
            // 4800.
            if (size.width * 3 == size.height * 4) {
                resolutions.add(size);
            }
        }

        Collections.sort(resolutions, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return compareWidths(lhs, rhs);
            }
            public int compareWidths(Camera.Size lhs, Camera.Size rhs) {
                return Integer.compare(lhs.width, rhs.width);
            }
        });

        Camera.Size chosen = null;
        for (Camera.Size size : resolutions) {
            chosen = size;
            if (size.height > 1200) {
                break;
            }
        }

        return chosen;
    }

    /**
     * Set resolution ratio of camera to display.
     *
     * @param ratio Ratio value.
     */
    public void setCameraRatio(int ratio) {
        this.cameraRatio = ratio;
        // Opens the camera if it is closed, so a following layout works with a live camera.
        if (camera == null) {
            setCameraId(cameraId);
        }
        requestLayout();
    }

    /**
     * Set amount of preview image to actually use.
     *
     * @param h Height in pixels.
     */
    public void setVisibleHeight(float h) {
        this.visibleHeight = h;
    }

    /**
     * Capture an image to a new jpeg file and pass the file path to the handler.
     * <p/>
     * The image is cropped to the visible height given by {@link #setVisibleHeight(float)}.
     *
     * @param listener Handler for captured image.
     */
    public void takePicture(final CaptureListener listener) {
        final CustomCameraPreview me = this;
        Camera.PictureCallback c = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap camPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Fit result to the visible preview ratio and the camera orientation
                float resultRatio = me.getMeasuredWidth() / visibleHeight;
                // Camera 1 is rotated an extra 180 degrees and gets true as the last argument.
                int orientation = CameraUtils.getCameraDisplayOrientation(getContext(), cameraId);
                Bitmap resultPhoto = BitmapTransforms.renderRotated(camPhoto, resultRatio,
                        (cameraId == 1 ? orientation + 180 : orientation), cameraId == 1);
                // Frees the decoded full-size photo; only resultPhoto is written below.
                camPhoto.recycle();

                // Save result
                File tmp = FileUtils.newTimestampedFile(getContext(), ".jpeg");
                // When no file can be created, nothing is saved and the listener gets onError.
                if (tmp != null) {
                    // Releases the camera, so the caller must call startPreview to get a live
                    // preview again.
                    stopPreview();
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(tmp);
                        resultPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        if (listener != null) {
                            listener.onPictureSaved(tmp.getAbsolutePath());
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onError();
                        }
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (listener != null) {
                    listener.onError();
                }
            }
        };
        // Requires an open camera; the photo arrives later in the callback above.
        camera.takePicture(null, null, c);
    }

    /**
     * Switch back and front cameras.
     *
     * @return Id of the new current camera.
     */
    public int switchCamera() {
        // Toggles between ids 0 and 1; any id other than 1 switches to 1.
        setCameraId(cameraId == 1 ? 0 : 1);
        // setCameraId configures the camera but does not start the preview.
        startPreview();
        return cameraId;
    }

    /**
     * Toggle camera flash.
     *
     * @return Next flash state, or null if flash is unavailable.
     */
    public FlashState toggleFlash() {
        FlashState state = null;
        Camera.Parameters params = camera.getParameters();
        if (CameraUtils.supportsFlashModes(params)) {
            // Rebuilds the parameters from the camera's current settings, so the flash mode read
            // here is the active one.
            params = getDefaultParams();
            state = FlashState.getNextState(FlashState.fromString(params.getFlashMode()));
            params.setFlashMode(state.getKey());
            camera.setParameters(params);
        }
        // Null when the camera has no flash modes.
        return state;
    }


    /**
     * Interface for image capture result handler.
     */
    public interface CaptureListener {
        /**
         * Capture succeeded.
         *
         * @param path Path of the saved image file.
         */
        public void onPictureSaved(String path);

        /**
         * Capture failed.
         */
        public void onError();
    }
}
