package com.galvedor.js;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface IGenericFileLocator
{
  /**
   * Converts the specified URL to a file or directory.
   * @return the file (that may not exist, depending on the integration).
   * @throws IOException if reason is known.
   * @throws IllegalArgumentException if reason is unknown.
   */
  default File toFileURL(URL url) throws IOException, IllegalArgumentException
  {
    // Without an override every call fails, and JSFiles.getRoot turns that IOException into an
    // InternalError.
    throw new IOException("File URL cannot be resolved: " + url);
  }
}
