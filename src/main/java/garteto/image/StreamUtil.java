package garteto.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads integers packed in a stream.
 */
public class StreamUtil {
    /**
     * Reads numBytes bytes (1 to 4) as one unsigned value in the given byte order; throws
     * IOException at the end of the stream.
     */
    public static int readPackedInt(InputStream is, int numBytes, boolean isLittleEndian) throws IOException {
        int value = 0;
        for (int i = 0; i < numBytes; i++) {
            int b = is.read();
            if (b == -1) {
                throw new IOException("no more bytes");
            }
            if (isLittleEndian) {
                value |= (b & 0xFF) << (i * 8);
            } else {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }
}
