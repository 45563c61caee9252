/*
 * Each byte gives two characters, high nibble first.
 */
package ru.zaltevio.mykey.sdk.v1;

/**
 * Upper-case hex of bytes.
 */
final class HexEncoder {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexEncoder() {
    }

    static String toHex(byte[] bytes) {
        final StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // & 0xF drops the sign bits: byte -1 (0xFF) gives DIGITS[15] twice, "FF".
            hex.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return hex.toString();
    }
}
