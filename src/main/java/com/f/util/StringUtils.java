/*
 * String helpers: joining an array with a separator, joining it as comma-separated double-quoted
 * items, and UTF-8 encoding that turns the checked exception into an AssertionError.
 */
package com.f.util;

import java.io.UnsupportedEncodingException;

public final class StringUtils {

    /**
     * Returns a string containing the string representation of each of
     * {@code substrings}, joined by {@code separator}.
     *
     * @param substrings the substrings to join together.
     * @param separator  the separator inserted between each substring.
     */
    public static String join(String[] substrings, String separator) {
        if (substrings == null) {
            return null;
        }
        int length = substrings.length;
        if (length == 0) {
            return "";
        }
        int separatorLength = (separator == null || separator.equals("")) ? 0 : separator.length();
        // Capacity is estimated from the first element only, e.g. three items with first "ab" and
        // separator ", " give 3 * (2 + 2) = 12; the builder grows if needed.
        int bufferSize = length * ((substrings[0] == null ? 16 : substrings[0].length()) + separatorLength);
        StringBuilder buf = new StringBuilder(bufferSize);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            // A null element adds nothing but keeps its separators, so {"a", null, "c"} joined
            // with "-" gives "a--c".
            if (substrings[i] != null) {
                buf.append(substrings[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Example: {"a", "b"} gives "a","b" with each item wrapped in double quotes; an empty array
     * gives "".
     */
    public static String joinQuoted(String[] substrings) {
        int length = substrings.length;
        if (length == 0) {
            return "";
        }
        // The +3 covers the two quotes and the comma added for each item.
        int bufferSize = length * (substrings[0].length() + 3);
        StringBuilder buf = new StringBuilder(bufferSize);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append('"');
            buf.append(substrings[i]);
            buf.append('"');
        }
        return buf.toString();
    }

    public static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }
}
