/*
 * Holds a file's cached text and the modification time it was read at, so a changed file gets
 * reread.
 */
package com.galvedor.js;

import java.io.File;

class ReplacementsCacheEntry
{
  String text;
  File file;
  /**
   * A mismatch with the file's current lastModified() marks this entry as stale.
   */
  long lastModified;
}
