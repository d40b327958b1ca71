/*
 * Fixed paths on external storage, built once when the class loads: a visible GifsArt folder, a
 * dot-prefixed data folder, and a temp folder inside it.
 */
package garteto.util;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    public static final String gifsDir = Environment.getExternalStorageDirectory() + File.separator +
            "GifsArt";
    public static final String dataDir = Environment.getExternalStorageDirectory() + File.separator +
            ".GifsArtData";
    public static final String tempDir = dataDir + File.separator + "temp";
}
