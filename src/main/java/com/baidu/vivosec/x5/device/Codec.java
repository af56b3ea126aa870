/*
 * Thin Base64 wrappers where the caller picks the flags. toBytes is the same as decode, which
 * throws IllegalArgumentException on bad input.
 */
package com.baidu.vivosec.x5.device;

import android.util.Base64;

/** Base64 with the flags the caller gives. */
public class Codec {
    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }

    public static byte[] toBytes(String text, int flags) {
        return decode(text, flags);
    }
}
