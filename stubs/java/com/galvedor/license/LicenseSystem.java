/*
 * Stand-in for the platform server's licence system com.galvedor.license.LicenseSystem, which
 * this bundle does not hold. It only records the web server root that JSFiles assigns; it holds
 * no key and makes no licence check.
 */
package com.galvedor.license;

import java.io.File;

public final class LicenseSystem
{
  private LicenseSystem() { }

  private static volatile File webServerRoot;

  public static void assignWebServerRoot(File root)
  {
    webServerRoot = root;
  }
}
