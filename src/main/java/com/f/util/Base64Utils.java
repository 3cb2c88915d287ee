/*
 * Converts between text or bytes and URL-safe Base64 without line breaks, so the output uses '-'
 * and '_' and contains no newlines.
 */
package com.f.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Utils {

   public static String encodeBase64(final String s) {
      String res = null;
      try {
         // Returns null only if UTF-8 is unavailable; the exception is printed, not thrown.
         res = encodeBase64(s.getBytes("utf-8"));
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return res;
   }

   public static String encodeBase64(final byte[] binaryData) {
      return Base64.encodeToString(binaryData, Base64.URL_SAFE | Base64.NO_WRAP);
   }

   public static byte[] decodeBase64(String base64String) {
      return Base64.decode(base64String, Base64.URL_SAFE | Base64.NO_WRAP);
   }

}
