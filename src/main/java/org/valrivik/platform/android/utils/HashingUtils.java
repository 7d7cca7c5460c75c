/*
 * Turns a string into the hex text of its SHA-1 digest.
 */
package org.valrivik.platform.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingUtils {

    /** Lower-case hex SHA-1 of the UTF-8 bytes of s. */
    public static String sha1(String s) {
        try {
            // Encoding with UTF-8 gives the same digest on every device, whatever its default
            // charset.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask makes the byte unsigned: byte 0xAB is -85 and would print as ffffffab,
                // but masked it is 171 and prints as "ab". The 20 digest bytes give 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1
            throw new IllegalStateException(e);
        }
    }
}
