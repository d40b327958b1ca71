package garteto.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset of the application (for example "effects_json/<name>") as UTF-8 text.
 */
public class AssetReader {

    /**
     * Returns the whole asset as text. A missing or unreadable asset throws, since the callers
     * cannot go on without it.
     */
    public static String readAsset(Context context, String path) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = is.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("cannot read asset " + path, e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
