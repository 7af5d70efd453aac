package com.q1.sdk.internal;

/**
 * Masks a stored value. The transform is its own inverse: processValue(processValue(s)) is s.
 */
public class StringCodec {
    private static final char MASK = 0x5A;

    public static String processValue(String value) {
        if (value == null) return null;
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= MASK;
        }
        return new String(chars);
    }
}
