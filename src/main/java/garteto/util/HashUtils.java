package garteto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class helps us to compute a hash string for a given byte array
 */
public class HashUtils {
    /**
     * This method helps us to compute a sha1 hash String for a given byte array
     * @param data a byte array to be hashed
     * @return a sha1 hash String for a given byte array
     */
    public static String sha1Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data);
            // SHA-1 gives 20 bytes, so the result is always 40 uppercase hex characters.
            byte[] hash = md.digest();

            // Transform the array of bytes to a hex string. Convert each byte to a number from the
            // "0123456789ABCDEF" string using bitwise operations. The first (left) hex digit is created
            // using the four leftmost bits, while the second hex digit is created with the last four bits.
            StringBuilder hexString = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking first keeps a negative byte from sign-extending. Byte 0xA7 gives A, then
                // 7.
                hexString.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4))
                         .append("0123456789ABCDEF".charAt((b & 0x0F)));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when SHA-1 is unavailable, and callers then get null.
        return null;
    }
}
