/*
 * Treats null and "" alike as empty.
 */
package com.amazon.whisperlink.util;

public class StringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
