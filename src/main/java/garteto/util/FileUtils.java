/*
 * Helpers for the app's storage files. Temporary files go into StoragePaths.tempDir with a "._"
 * name prefix, which is what clearTempFiles matches when deleting. Creating a file first ensures
 * the temp and gifs directories exist, and that requires storage permission. Bitmaps are saved as
 * PNG into such timestamped files; other helpers read text files, build android_asset Uris and
 * notify the media scanner about new files.
 */
package garteto.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Returns false without touching storage when permission is missing; otherwise returns true,
     * since the mkdirs results are not checked.
     */
    public static boolean ensureDirectories(Context context) {
        boolean success = false;
        if (PermissionUtils.hasStoragePermission(context)) {
            final File tempDir = new File(StoragePaths.tempDir);
            if(!tempDir.exists() || !tempDir.isDirectory()) {
                tempDir.mkdirs();
            }

            final File gifsDir = new File(StoragePaths.gifsDir);
            if(!gifsDir.exists() || !gifsDir.isDirectory()) {
                gifsDir.mkdirs();
            }
            success = true;
        }

        return success;
    }

    public static File newTimestampedFile(Context context, String name) {
        // Names look like "._" + milliseconds + "-" + name, and the file is created on disk.
        return createFile(context, StoragePaths.tempDir, "._" + System.currentTimeMillis() + "-" + name);
    }

    /**
     * Only builds the path: no file is created and no directory check runs. Identical content
     * always maps to the same name, and the "._" prefix lets clearTempFiles remove it.
     */
    public static File newHashedFile(Context context, byte[] content) {
        return new File(StoragePaths.tempDir, "._" + HashUtils.sha1Hex(content));

    }

    /**
     * Returns null when the directories cannot be ensured or createNewFile throws; an already
     * existing file is returned as it is, because the boolean from createNewFile is ignored.
     */
    private static File createFile(Context context, String dirPath, String fileName) {
        File file;
        if(ensureDirectories(context)) {
            file = new File(dirPath, fileName);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * Deletes only direct children of the temp directory whose names start with "._". Once
     * permission is granted it returns true even when listFiles yields null and nothing is
     * deleted.
     */
    public static boolean clearTempFiles(Context context) {
        boolean success = false;
        if(ensureDirectories(context)) {
            File tempDir = new File(StoragePaths.tempDir);
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("._")) {
                        file.delete();
                    }
                }
            }
            success = true;
        }
        return success;
    }


    public static String saveBitmap(Context context, Bitmap bitmap) {
        // The timestamp appears twice in the final name, once from the prefix and once from this
        // name.
        final File file = newTimestampedFile(context, System.currentTimeMillis() + ".png");
        return saveBitmapToFile(context, bitmap, file);
    }

    /**
     * Returns null only when file is null. PNG is lossless, so the quality argument 100 has no
     * effect.
     */
    public static String saveBitmapToFile(Context context, Bitmap bitmap, File file) {
        String result = null;

        if (file != null) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            result = file.getAbsolutePath();
        }

        return result;
    }


    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Returns the text with every line ended by "\n", so "\r\n" endings become "\n" and an
     * unterminated last line gains one; an empty file gives "". Uses the platform default charset
     * and returns null on IOException.
     */
    public static String readFileText(File file) {
        String result = null;

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            StringBuilder builder = new StringBuilder();
            while (line != null) {
                builder.append(line).append("\n");
                line = reader.readLine();
            }
            result = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static final Uri assetUri(String assetPath) {
        // The asset path is lowercased, so assets have to be stored under lowercase names to
        // resolve through this Uri.
        return Uri.parse("file:///android_asset/" + assetPath.toLowerCase());
    }

    public static final Uri animationGifUri(String animationName) {
        return assetUri("animation_gifs/" + animationName + ".gif");
    }

    public static void scanMediaFile(Context context, File file) {
        // Below API 19 a media-mounted broadcast carries the file Uri; from 19 on, only this file
        // is scanned, with a null MIME type list and a completion callback that does nothing.
        if (Build.VERSION.SDK_INT < 19) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(file)));
        } else {
            // Tell the media scanner about the new file.
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        }
    }
}
