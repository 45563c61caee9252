/*
 * Returns the 32-byte digest. A missing algorithm becomes an unchecked exception, so callers
 * handle nothing.
 */
package ru.zaltevio.mykey.sdk.v1;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of the UTF-8 bytes of a text.
 */
final class DigestUtil {
    private DigestUtil() {
    }

    static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
