/*
 * Loads the device's external image list from MediaStore through a LoaderManager, newest
 * modification first, and keeps only rows whose file path exists on disk. Each kept image goes
 * into the all-photos bucket, into a bucket keyed by its folder name and into a flat list.
 * Listeners hear about every image as it is added and then receive a copy of the whole list.
 * init(Context) must precede getInstance, and loadImages without forceReload answers from the
 * stored list once one exists.
 */
package garteto.util;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.model.ImageData;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaImageLoader {
    /**
     * A LinkedHashMap keeps insertion order, so the all-photos bucket stays first and folders
     * follow in the order their newest image appears.
     */
    private Map<String, List<ImageData>> imagesByBucket = new LinkedHashMap<>();

    private static Context appContext;
    private static MediaImageLoader instance;

    /**
     * Throws until init has stored a context, because the constructor reads a string resource
     * through it.
     */
    public static MediaImageLoader getInstance() {
        if (appContext == null) {
            throw new RuntimeException("init(Context) should be called before " +
                    "getting instance");
        }
        if (instance == null) {
            instance = new MediaImageLoader();
        }
        return instance;
    }

    public static void init(Context context) {
        appContext = context;
    }

    public abstract static class GalleryListener {
        public void onImageLoaded(final ImageData imageData)
        {

        }
        public void onImagesLoaded(final ArrayList<ImageData> images)
        {

        }
    }

    private LoaderManager loaderManager;
    /**
     * Stays null until a cursor is processed; once set, loadImages answers from it unless forced
     * to reload.
     */
    private ArrayList<ImageData> images;

    private MediaImageLoader() {
        imagesByBucket.put(appContext.getString(R.string.label_all_photos), new ArrayList<ImageData>());
    }

    public void loadImages(final LoaderManager loaderManager, boolean forceReload) {
        if (images == null || forceReload) {
            this.loaderManager = loaderManager;
            if (forceReload) {
                // Destroying loader 0 first makes initLoader create a new loader that queries
                // again, instead of delivering the old loader's cursor.
                loaderManager.destroyLoader(0);
            }
            loaderManager.initLoader(0, null, new LoaderManager.LoaderCallbacks() {

                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    handleCursor(loader, (Cursor) data);
                }
                @Override
                public void onLoaderReset(Loader loader) {
                }

                @Override
                public Loader onCreateLoader(int bundleId, Bundle bundle) {
                    return createCursorLoader(bundleId);
                }

                public void handleCursor(Loader<Cursor> cursorLoader, Cursor data) {
                    processCursor(data);
                }
            });
        } else {
            for (final GalleryListener listener : listeners) {
                listener.onImagesLoaded(new ArrayList<>(images));
            }
        }
    }

    private void clearImages() {
        images.clear();
    }

    /**
     * Only loader id 0 gets a loader; the query has no selection and sorts by DATE_MODIFIED
     * descending.
     */
    private CursorLoader createCursorLoader(final int bundleId) {
        CursorLoader cursorLoader = null;
        if (bundleId == 0) {
            final String[] picturesProjection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
            cursorLoader = new CursorLoader(
                    appContext,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    picturesProjection,
                    null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        }
        return cursorLoader;
    }

    /**
     * Ignores a null or closed cursor. Otherwise it rebuilds the list and all buckets from
     * scratch, so images removed since the last load disappear.
     */
    private void processCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            final int count = cursor.getCount();
            images = new ArrayList<>();

            final int ORIENTATION_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            final int DATE_TAKEN_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            final int DISPLAY_NAME_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int DATA_INDEX = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

            clearImages();
            resetBuckets();
            // Without storage permission the list and buckets stay empty and no listener is
            // called.
            if (PermissionUtils.hasStoragePermission(appContext)) {
                try {
                    for (int i = 0; i < count; i++) {
                        cursor.moveToPosition(i);
                        final String realPath = cursor.getString(DATA_INDEX);

                        // Skips rows whose path is null, has no separator, or names a file no
                        // longer on disk.
                        if (realPath != null && realPath.contains(File.separator)) {
                            final boolean fileExists = new File(realPath).exists();
                            if (fileExists) {
                                ImageData imageData = new ImageData();
                                imageData.setPath(realPath);
                                imageData.setDisplayName(cursor.getString(DISPLAY_NAME_INDEX));
                                imageData.setPosition(cursor.getInt(ORIENTATION_INDEX));
                                final String folderName = imageData.getFolderName();
                                List<ImageData> bucketImages = imagesByBucket.get(folderName);
                                if (bucketImages == null) {
                                    bucketImages = new ArrayList<>();
                                    imagesByBucket.put(folderName, bucketImages);
                                }

                                // Each image lands in two buckets, all-photos and its own folder,
                                // and once in the flat list.
                                imagesByBucket.get(appContext.getString(R.string.label_all_photos)).add(imageData);
                                bucketImages.add(imageData);
                                images.add(imageData);
                                for (final GalleryListener listener : listeners) {
                                    listener.onImageLoaded(imageData);
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                }

                // A RuntimeException inside the loop ends it early, but the images gathered up to
                // then are still delivered here.
                for (final GalleryListener listener : listeners) {
                    listener.onImagesLoaded(new ArrayList<>(images));
                }
            }
        }
    }

    /**
     * Listeners are called in the order added, and onImagesLoaded always gets a fresh copy of the
     * list.
     */
    private List<GalleryListener> listeners = new ArrayList<>();

    public void addListener(GalleryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GalleryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live map, which processCursor clears and refills, so a held reference changes
     * after each load.
     */
    public Map<String, List<ImageData>> getImagesByBucket() {
        return imagesByBucket;
    }

    private void resetBuckets() {
        imagesByBucket.clear();
        imagesByBucket.put(appContext.getString(R.string.label_all_photos), new ArrayList<ImageData>());
    }
}
