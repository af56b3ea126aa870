/*
 * Hashes bytes with MD5 for the library's callers.
 */
package com.baidu.sec.device;

import java.security.MessageDigest;

public final class ByteDigest {
   // The 16-byte MD5 digest of the data
   public static byte[] digest(byte[] data) throws Exception {
      return MessageDigest.getInstance("MD5").digest(data);
   }
}
