/*
 * Builds a lowercase hex MD5 digest, which UserAgentInterceptor sends as a request signature.
 */
package com.evvofen.v.yapikplus.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
   // Hex MD5 of "first:second"; empty when MD5 is unavailable.
   public static String md5Hex(String first, String second) {
      String input = String.format("%s:%s", first, second);

      String result;
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         // getBytes() uses the platform default charset, so non-ASCII input is hashed in that
         // encoding.
         digest.update(input.getBytes());
         byte[] bytes = digest.digest();
         StringBuilder builder = new StringBuilder();
         int length = bytes.length;

         for(int index = 0; index < length; ++index) {
            // & 255 turns the signed byte into 0 to 255, and the loop pads it to two digits: byte
            // 10 gives "a", padded to "0a", so the 16 digest bytes always give 32 characters.
            StringBuilder hex = new StringBuilder(Integer.toHexString(bytes[index] & 255));

            while(hex.length() < 2) {
               hex.insert(0, "0");
            }

            builder.append(hex);
         }

         result = builder.toString();
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         result = "";
      }

      return result;
   }
}
