/*
 * Encodes bytes as Base64 without line breaks, so the text fits in one header or field. encodeKey
 * is the same call.
 */
package com.baidu.vivosec.x5.device;

import android.util.Base64;

/** Base64 on one line, for header values and keys. */
public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encodeKey(byte[] key) {
        return encode(key);
    }
}
