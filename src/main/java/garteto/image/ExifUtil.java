package garteto.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation tag from the TIFF block of an EXIF segment.
 */
public class ExifUtil {
    private static final int TIFF_BYTE_ORDER_BIG_END = 0x4D4D002A;
    private static final int TIFF_BYTE_ORDER_LITTLE_END = 0x49492A00;
    private static final int TIFF_TAG_ORIENTATION = 0x0112;
    private static final int TIFF_TYPE_SHORT = 3;

    /**
     * The rotation, in degrees clockwise, that an EXIF orientation value asks for; 0 for any
     * other value.
     */
    public static int getOrientationForTag(int tag) {
        switch (tag) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Reads the orientation value (1 to 8) from the first IFD of the TIFF block that starts at the
     * stream's position and is length bytes long; 0 when there is none.
     */
    public static int readOrientation(InputStream is, int length) throws IOException {
        if (length <= 8) {
            return 0;
        }
        int byteOrder = StreamUtil.readPackedInt(is, 4, false);
        boolean isLittleEndian;
        if (byteOrder == TIFF_BYTE_ORDER_LITTLE_END) {
            isLittleEndian = true;
        } else if (byteOrder == TIFF_BYTE_ORDER_BIG_END) {
            isLittleEndian = false;
        } else {
            return 0;
        }
        int firstIfdOffset = StreamUtil.readPackedInt(is, 4, isLittleEndian);
        length -= 8;
        if (firstIfdOffset < 8 || firstIfdOffset - 8 > length) {
            return 0;
        }
        is.skip(firstIfdOffset - 8);
        length -= firstIfdOffset - 8;
        if (length < 2) {
            return 0;
        }
        int numEntries = StreamUtil.readPackedInt(is, 2, isLittleEndian);
        length -= 2;
        while (numEntries-- > 0 && length >= 12) {
            int tag = StreamUtil.readPackedInt(is, 2, isLittleEndian);
            length -= 12;
            if (tag == TIFF_TAG_ORIENTATION) {
                int type = StreamUtil.readPackedInt(is, 2, isLittleEndian);
                if (type != TIFF_TYPE_SHORT) {
                    return 0;
                }
                StreamUtil.readPackedInt(is, 4, isLittleEndian);
                return StreamUtil.readPackedInt(is, 2, isLittleEndian);
            }
            is.skip(10);
        }
        return 0;
    }
}
