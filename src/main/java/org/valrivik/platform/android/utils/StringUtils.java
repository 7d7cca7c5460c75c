/*
 * String helpers for parsing key/value text split by separators, URL-decoding header values,
 * converting between null and empty, and making names usable as file names.
 */
package org.valrivik.platform.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Splits s into entries on entrySeparator and each entry into key and value on the first
     * keyValueSeparator. Entries without keyValueSeparator are skipped; a repeated key keeps the
     * last value. Both separators are taken literally.
     * Example: ("a=1;b;c=x=y", ";", "=") gives {a=1, c=x=y}.
     */
    public static Map<String, String> getMapFromString(String s, String entrySeparator, String keyValueSeparator) {
        Map<String, String> map = new HashMap<>();
        // Pattern.quote makes regex characters such as "|" or "." plain separators. An empty s
        // gives one empty entry, which has no separator and is skipped, so the map is empty.
        for (String entry : s.split(Pattern.quote(entrySeparator))) {
            // The limit of 2 keeps later separators inside the value and also keeps an empty
            // value: "a=" gives key a with value "".
            String[] keyValue = entry.split(Pattern.quote(keyValueSeparator), 2);
            if (keyValue.length == 2) {
                map.put(keyValue[0], keyValue[1]);
            }
        }
        return map;
    }

    /** Decodes an application/x-www-form-urlencoded UTF-8 string ("+" and %XX). */
    public static String decodeUrl(String s) {
        try {
            // "+" becomes a space, and a "%" not followed by two hex digits makes URLDecoder throw
            // IllegalArgumentException.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Server headers carry URL-encoded UTF-8 values, since header values are ASCII only. Null
     * stays null.
     */
    public static String decodeHeader(String header) {
        return header == null ? null : decodeUrl(header);
    }

    public static String treatNullAsEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String treatEmptyAsNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Replaces the characters that file systems reject (path separators, control characters and
     * :*?"<>|) with "_". The extension is kept, e.g. "a/b:c.pdf" gives "a_b_c.pdf".
     */
    public static String sanitizeFilename(String fileName) {
        // Each rejected character is replaced on its own, so "a//b" becomes "a__b"; the range
        // \x00-\x1F covers the control characters.
        return fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
    }
}
