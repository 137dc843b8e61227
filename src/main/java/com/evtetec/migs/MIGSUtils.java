package com.evtetec.migs;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Small helpers shared by the MIGS client.
 */
public class MIGSUtils {
  
  /**
   * True for dot-separated numbers such as "1", "1.2" or "1.2.34".
   */
  public static boolean validateVersionString(String versionString) {
    return versionString.matches("[0-9]+(\\.[0-9]+)*");
  }
  
  /**
   * The lowercase hex MD5 of the string's UTF-8 bytes.
   */
  public static String getMD5String(String string) {
    StringBuilder hex = new StringBuilder();
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
      for (byte b : digest) {
        hex.append(String.format("%02x", b & 0xff));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return hex.toString();
  }
  
  public static String getUUID() {
    return UUID.randomUUID().toString();
  }
}
