/*
 * Encrypts and decrypts byte data with AES in CBC mode with PKCS7 padding and a 16-byte IV of
 * zeros. encryptToBase64 builds a key from a string literal, encrypts, appends a ByteDigest digest
 * of the plaintext and Base64-encodes the result. decryptFromBase64 decodes, drops the last 16
 * bytes and decrypts. Every failure becomes null; most paths also pass the exception to
 * NetworkState.logError.
 */
package com.baidu.sec.device;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {
   public static String encryptToBase64(byte[] paramDataBytes) {
      try {
         // Null or empty input gives null, not the ciphertext of an empty array.
         if(paramDataBytes == null || paramDataBytes.length == 0) {
            return null;
         } else {
            // getBytes uses the platform default charset, and decryptFromBase64 builds the key the
            // same way, so both directions use the same key bytes.
            byte[] secretKey = "YOUR_AES_KEY_16B".getBytes();
            byte[] resultBytes = encrypt(secretKey, paramDataBytes);
            // A null from encrypt means it failed and was already logged, so null is passed
            // through.
            return resultBytes != null && resultBytes.length > 0?Base64.encodeToString(resultBytes, Base64.DEFAULT):null;
         }
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   public static String decryptFromBase64(String base64Data) {
      if(base64Data == null) {
         return null;
      } else {
         try {
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            byte[] secretKey = "YOUR_AES_KEY_16B".getBytes();
            // Passing true assumes the trailing 16 bytes are the appended digest. A null from
            // decrypt makes the String constructor throw, and the catch below turns that into
            // null.
            return new String(decrypt(secretKey, data, true));
         } catch (Throwable e) {
            NetworkState.logError(e);
            return null;
         }
      }
   }

   // The ciphertext is followed by a digest of the plain data.
   public static byte[] encrypt(byte[] secretKey, byte[] paramDataBytes) {
      // The output is the ciphertext followed by the digest. For example, 20 plaintext bytes pad
      // to 32 ciphertext bytes; a 32-byte plaintext gets a whole extra padding block, giving 48.
      try {
         SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
         byte[] iv = new byte[16];
         for(int i = 0; i < 16; ++i) {
            iv[i] = 0;
         }

         cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
         byte[] encrypted = cipher.doFinal(paramDataBytes);
         // The digest covers the plaintext, not the ciphertext.
         byte[] digestBytes = ByteDigest.digest(paramDataBytes);
         byte[] result = new byte[encrypted.length + digestBytes.length];
         System.arraycopy(encrypted, 0, result, 0, encrypted.length);
         System.arraycopy(digestBytes, 0, result, encrypted.length, digestBytes.length);
         return result;
      } catch (Throwable e) {
         NetworkState.logError(e);
         return null;
      }
   }

   // With autoRemoveTail the trailing 16 bytes are dropped before decrypting.
   public static byte[] decrypt(byte[] secretKey, byte[] cipherData, boolean autoRemoveTail) {
      try {
         SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
         byte[] iv = new byte[16];

         for(int i = 0; i < 16; ++i) {
            iv[i] = 0;
         }

         cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
         if(autoRemoveTail) {
            // Input shorter than 16 bytes gives a negative array size; the throw is caught and the
            // method returns null.
            byte[] trimmed = new byte[cipherData.length - 16];
            System.arraycopy(cipherData, 0, trimmed, 0, cipherData.length - 16);
            cipherData = trimmed;
         }

         return cipher.doFinal(cipherData);
      } catch (Throwable e) {
         // Unlike the other methods, failures here are not passed to logError.
         return null;
      }
   }

}
