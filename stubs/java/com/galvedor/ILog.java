/*
 * Stand-in for the platform's logging class com.galvedor.ILog, which this bundle does not hold:
 * only the members that com.galvedor.js calls, logging through java.util.logging.
 */
package com.galvedor;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ILog
{
  private ILog() { }

  public static void INFO(Class<?> source, String message)
  {
    Logger.getLogger(source.getName()).log(Level.INFO, message);
  }

  public static void WARNING(Class<?> source, String message)
  {
    Logger.getLogger(source.getName()).log(Level.WARNING, message);
  }

  public static void SEVERE(Class<?> source, String message)
  {
    Logger.getLogger(source.getName()).log(Level.SEVERE, message);
  }

  public static void SEVERE(Class<?> source, String message, Throwable thrown)
  {
    Logger.getLogger(source.getName()).log(Level.SEVERE, message, thrown);
  }
}
