/*
 * Forwards AES and RSA byte-array calls to the object returned by ErrorReporter.getBridge(),
 * looked up fresh on every call, so each method returns null whenever no bridge is available.
 */
package com.baidu.vivosec.x5.device;

import com.baidu.vivosec.ac.FI;

public class CryptoBridge {
    public static byte[] aesEncrypt(byte[] data, byte[] key) {
        FI bridge = ErrorReporter.getBridge();
        // The null result is the only signal of a missing bridge, so callers must check for it.
        return bridge == null ? null : bridge.ae(data, key);
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key) {
        FI bridge = ErrorReporter.getBridge();
        return bridge == null ? null : bridge.ad(data, key);
    }

    public static byte[] rsaEncrypt(byte[] content, byte[] key) {
        FI bridge = ErrorReporter.getBridge();
        return bridge == null ? null : bridge.re(content, key);
    }

    public static byte[] rsaDecrypt(byte[] content, byte[] key) {
        FI bridge = ErrorReporter.getBridge();
        return bridge == null ? null : bridge.rd(content, key);
    }

}
