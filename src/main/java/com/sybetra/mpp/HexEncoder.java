/*
 * Each byte becomes two characters, high nibble first, so the text is twice the array's length.
 */
package com.sybetra.mpp;

/**
 * Lowercase hexadecimal text of a byte array.
 */
class HexEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the sign-extending shift keeps only the high nibble, so -1 (0xFF)
            // gives "ff".
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
