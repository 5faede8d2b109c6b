/*
 * Argument checks that fail with the caller's message when a required value is missing.
 */
package com.hikvision.hatomplayer.util;

import android.text.TextUtils;

public class Util {

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * Null and empty strings both count as missing.
     */
    public static String checkStringNotNull(String value, String message) {
        if (TextUtils.isEmpty(value)) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
