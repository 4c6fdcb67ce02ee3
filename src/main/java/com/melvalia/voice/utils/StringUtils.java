/*
 * True for null or zero-length text; whitespace-only text counts as not empty.
 */
package com.melvalia.voice.utils;

public class StringUtils {

    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }
}
