/*
 * Walks the segments of a JPEG byte stream to find the Exif block and read the image orientation
 * through ExifUtil. getOrientation calls getExifSegmentLength, which uses seekToSegment to move to
 * segment 225. It then checks the block's identifier and padding and leaves the stream at the
 * start of the Exif data, so ExifUtil reads from there for the returned length. A missing or
 * malformed block, or an IOException, gives orientation 0.
 */
package garteto.image;

import com.facebook.common.internal.Preconditions;

import java.io.IOException;
import java.io.InputStream;

public class JpegHeaderParser {
    public static int getOrientationForTag(int tag) {
        return ExifUtil.getOrientationForTag(tag);
    }

    public static int getOrientation(InputStream is) {
        try {
            int exifSegmentLength = getExifSegmentLength(is);
            if (exifSegmentLength == 0) {
                return 0;
            }
            return ExifUtil.readOrientation(is, exifSegmentLength);
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * Consumes bytes up to and including the matching marker, leaving the stream just past it;
     * asking for 192 accepts any marker that isSofMarker lists. Markers 216 and 1 carry no length
     * and are stepped over, while 217 and 218 stop the search with false. For any other marker,
     * the two-byte length is read and the rest of that segment is skipped, with the minus 2
     * covering the length bytes already read. A byte other than 255 where a marker should start
     * also ends the search with false.
     */
    public static boolean seekToSegment(InputStream is, int segment) throws IOException {
        Preconditions.checkNotNull(is);
        while (StreamUtil.readPackedInt(is, 1, false) == 255) {
            int marker = 255;
            // Extra 255 bytes before the marker byte are treated as fill and skipped.
            while (marker == 255) {
                marker = StreamUtil.readPackedInt(is, 1, false);
            }
            if ((segment == 192 && isSofMarker(marker)) || marker == segment) {
                return true;
            }
            if (marker == 216 || marker == 1) {
                continue;
            } else if (marker == 217 || marker == 218) {
                return false;
            } else {
                is.skip(StreamUtil.readPackedInt(is, 2, false) - 2);
            }
        }
        return false;
    }

    private static boolean isSofMarker(int segmentByte) {
        switch (segmentByte) {
            case 192:
            case 193:
            case 194:
            case 195:
            case 197:
            case 198:
            case 199:
            case 201:
            case 202:
            case 203:
            case 205:
            case 206:
            case 207:
                return true;
            default:
                return false;
        }
    }

    private static int getExifSegmentLength(InputStream is) throws IOException {
        if (!seekToSegment(is, 225)) {
            return 0;
        }
        // Subtracts the two length bytes. A body of 6 bytes or fewer cannot hold the 4-byte
        // identifier and 2-byte padding checked below, so it counts as no Exif.
        int exifLengthGuess = StreamUtil.readPackedInt(is, 2, false) - 2;
        if (exifLengthGuess <= 6) {
            return 0;
        }
        int exifString = StreamUtil.readPackedInt(is, 4, false);
        int exifSegmentLength = exifLengthGuess - 4;
        int zeroPadding = StreamUtil.readPackedInt(is, 2, false);
        // 1165519206 is the "Exif" identifier
        if (exifString != 1165519206 || zeroPadding != 0) {
            return 0;
        }
        // For example, a declared length of 100 gives 98, then minus 4 for the identifier and 2
        // for the padding leaves 92 bytes for ExifUtil.
        return exifSegmentLength - 2;
    }
}
