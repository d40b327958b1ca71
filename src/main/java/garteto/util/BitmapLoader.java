/*
 * Decodes bitmaps from application assets and from the file paths of Uris, and keeps them in one
 * memory cache held by a lazily created singleton. File loads are downsampled by a power of two,
 * turned upright from their EXIF orientation, scaled to fit the requested box and cached under the
 * path plus that box. Asset loads are cached whole under an asset-prefixed key. loadBitmapAsync
 * checks the cache first and otherwise runs loadScaledBitmap on a fixed thread pool, handing the
 * result back on the UI thread. Every cache read and write synchronizes on the singleton, and init
 * must run before the first asset load.
 */
package garteto.util;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import bolts.Continuation;
import bolts.Task;

public class BitmapLoader {

    /**
     * Set by init; getAssets dereferences it, so loading an asset before init throws a
     * NullPointerException.
     */
    private static Context appContext;
    private static AssetManager assets;
    /**
     * Holds asset bitmaps under "asset_" + path and file bitmaps under path + "_" + width + "x" +
     * height, bounded by total bytes.
     */
    private LruCache<String, Bitmap> cache;
    private Map<ImageView, Runnable> imageViewTasks = new HashMap<>();

    public static Bitmap loadAssetBitmap(String assetPath) {
        Bitmap bitmap;

        try {
            final String key = "asset_" + assetPath;
            // Only the lookup and the put hold the singleton's monitor, the same one its
            // synchronized cache methods use. Decoding runs unlocked, so two threads that miss
            // together both decode, and the later put replaces the earlier entry.
            synchronized (getInstance()) {
                bitmap = getInstance().cache.get(key);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            // A missing or unreadable asset throws IOException here, which is logged and turns
            // into a null result without touching the cache.
            InputStream in = getAssets().open(assetPath);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            synchronized (getInstance()) {
                getInstance().cache.put(key, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Returns a bitmap no larger than width by height, or null when either bound is not positive
     * or the file cannot be decoded; results are cached under the path and the requested,
     * unswapped size.
     */
    public static Bitmap loadScaledBitmap(Uri uri, int width, int height) {
        //search into memory cache
        Bitmap bitmap = getInstance().getCachedBitmap(uri.getPath(), width, height);
        if (bitmap == null) {
            // For 90 or 270 degrees the stored pixels are sideways, so sampling uses swapped
            // bounds: asking for 800x600 with rotation 90 samples against 600x800.
            final int exifRotation = readExifRotation(uri.getPath());
            //if rotated exif then swap width and height
            int w = exifRotation % 180 != 0 ? height : width;
            int h = exifRotation % 180 != 0 ? width : height;

            BitmapFactory.Options bitmapOptions = computeSampleOptions(uri, w, h);

            if (bitmapOptions == null) {
                bitmap = null;
            } else {
                BitmapFactory.Options preferredOptions = new BitmapFactory.Options();
                preferredOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Only the sample size is carried over; these fresh options leave
                // inJustDecodeBounds unset, so this decode returns real pixels.
                preferredOptions.inSampleSize = bitmapOptions.inSampleSize;

                Bitmap loadedBitmap = BitmapFactory.decodeFile(uri.getPath(), preferredOptions);
                if (loadedBitmap == null) {
                    bitmap = null;
                } else {//rotate if it's exif
                    // rotateBitmap returns null when no rotation is needed, and then the decoded
                    // bitmap is kept and not recycled.
                    Bitmap rotatedBitmap = rotateBitmap(loadedBitmap, exifRotation);
                    if (rotatedBitmap != null) {
                        loadedBitmap.recycle();
                        loadedBitmap = rotatedBitmap;
                    }

                    // Uses the unswapped width and height because the bitmap is upright by now;
                    // with center false it only shrinks, keeping the aspect ratio.
                    bitmap = BitmapTransforms.scaleToFit(loadedBitmap, width, height, false);

                    // A null config means the pixel format is none of the public Bitmap.Config
                    // values; the ARGB_8888 copy is also mutable.
                    if (bitmap.getConfig() == null) {//if configuration is not supported
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    //put to memory cache
                    getInstance().putCachedBitmap(uri.getPath(), bitmap, width, height);

                    System.gc();
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns bounds-only options whose inSampleSize is the largest power of two that keeps both
     * decoded sides at least width and height, or null when either is not positive. Example: a
     * 4000x3000 file with 1000x700 halves to 2000x1500 (sample 2), then 1000x750 (sample 4), and
     * stops because 500 is below 1000, giving 4.
     */
    private static BitmapFactory.Options computeSampleOptions(final Uri uri, int width, int height) {
        BitmapFactory.Options bitmapOptions = null;

        // Read just the dimensions of the image
        if (width > 0 && height > 0) {
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), bitmapOptions);

            // Find the largest possible sample size
            int sampleSize = 1;
            while (true) {
                // Exit if halving would make the image too small
                if ((bitmapOptions.outWidth / 2) < width || (bitmapOptions.outHeight / 2) < height) {
                    break;
                }
                // outWidth and outHeight are overwritten with the halved sizes; the caller reads
                // only inSampleSize from these options.
                bitmapOptions.outWidth /= 2;
                bitmapOptions.outHeight /= 2;
                sampleSize *= 2;
            }
            // Set the image's sample size
            bitmapOptions.inSampleSize = sampleSize;
        }
        return bitmapOptions;
    }

    /**
     * Returns a new rotated copy, or null for 0 degrees so the caller can tell no copy was made;
     * the input is left for the caller to recycle.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int exifRotation) {
        Bitmap rotatedBitmap = null;
        if (exifRotation != 0) {
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(exifRotation);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }
        return rotatedBitmap;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other value, including the
     * mirrored orientations, yields 0, as does an IOException or OutOfMemoryError while reading.
     */
    private static int readExifRotation(final String imagePath) {
        int exifRotation = 0;
        try {
            File imageFile = new File(imagePath);
            final ExifInterface exifReader = new ExifInterface(imageFile.getPath());
            final int exifInfo = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (exifInfo == ExifInterface.ORIENTATION_ROTATE_90) {
                exifRotation = 90;
            } else if (exifInfo == ExifInterface.ORIENTATION_ROTATE_180) {
                exifRotation = 180;
            } else if (exifInfo == ExifInterface.ORIENTATION_ROTATE_270) {
                exifRotation = 270;
            }
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return exifRotation;
    }

    public static void init(Application application) {
        appContext = application;
    }

    private static AssetManager getAssets() {
        if (assets == null) {
            assets = appContext.getAssets();
        }
        return assets;
    }

    private static BitmapLoader instance;

    /**
     * Synchronized on the class so concurrent first calls still create one instance, whose own
     * monitor then guards the cache.
     */
    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    private ThreadPoolExecutor executor;

    /**
     * The pool has one thread per processor; further loads wait in the queue for a free thread.
     */
    public BitmapLoader() {
        int processorCount = Runtime.getRuntime().availableProcessors();
        final LinkedBlockingQueue<Runnable> runnables = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of adding threads.
        this.executor = new ThreadPoolExecutor(processorCount, processorCount, 60, TimeUnit.SECONDS, runnables);
        // The limit is in bytes because sizeOf reports bytes: 50 * 1024 * 1024 = 52,428,800,
        // beyond which least recently used entries are evicted.
        cache = new LruCache<String, Bitmap>(50 * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return byteSize(key, value);
            }

            protected int byteSize(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * On a cache hit, the callback runs synchronously on the caller's thread, and there it must be
     * non-null. Misses decode on the pool and deliver through the continuation on the UI thread.
     */
    public void loadBitmapAsync(final Uri uri, final int width, final int height, final BitmapCallback callback) {
        //search into memory cache
        final Bitmap cachedBitmap = getCachedBitmap(uri.getPath(), width, height);
        if (cachedBitmap != null) {
            callback.onBitmapLoaded(cachedBitmap);
        } else {
            // loadScaledBitmap checks the cache again on the pool thread, so a bitmap another task
            // cached in the meantime is reused.
            Task.call(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {

                    return loadBitmap();
                }


                public Bitmap loadBitmap() throws Exception {
                    return loadScaledBitmap(uri, width, height);

                }
            }, executor).continueWith(new Continuation<Bitmap, Object>() {
                @Override
                public Object then(Task<Bitmap> task) throws Exception {
                    // Only this asynchronous path tolerates a null callback; it receives whatever
                    // loadScaledBitmap returned, null included.
                    if (callback != null) {
                        callback.onBitmapLoaded(task.getResult());
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public interface BitmapCallback {
        public void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Skips caching when a dimension is zero or the path is null. Example key: "/pics/a.jpg" at
     * 800x600 becomes "/pics/a.jpg_800x600".
     */
    private synchronized void putCachedBitmap(String path, Bitmap bitmap, int width, int height) {
        if (width != 0 && height != 0 && path != null) {
            cache.put(path + "_" + width + "x" + height, bitmap);
        }
    }

    private synchronized Bitmap getCachedBitmap(String path, int width, int height) {
        final Bitmap bitmap = cache.get(path + "_" + width + "x" + height);
        return bitmap;
    }
}
