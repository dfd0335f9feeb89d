/*
 * Turns an int into four big-endian bytes: 50 gives {0, 0, 0, 50} and -1 gives four -1 bytes.
 */
package com.pelvebex.utils;

public class Utils {

    /**
     * The int as 4 bytes, most significant first.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

}
