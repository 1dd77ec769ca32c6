/*
 * Stand-in for the platform's class com.galvedor.SystemConfig, which this bundle does not hold:
 * only the members that com.galvedor.js reads.
 */
package com.galvedor;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public final class SystemConfig
{
  private SystemConfig() { }

  /** True when the platform runs in development mode; set by the program that starts it. */
  public static boolean isDevelopmentMode = false;

  /** The extension of executable files: ".exe" on Windows, "" elsewhere. */
  public static final String EXE_EXT = System.getProperty("os.name", "").startsWith("Windows") ? ".exe" : "";

  /** True where the JCE policy allows AES keys of unlimited length. */
  public static final boolean HAS_UNLIMITED_CRYPTO = hasUnlimitedCrypto();

  private static boolean hasUnlimitedCrypto()
  {
    try { return Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE; }
    catch (NoSuchAlgorithmException e) { return false; }
  }
}
