/*
 * Stand-in for the platform web server's interface com.galvedor.IWebServerCompression, which this
 * bundle does not hold: the web server hands one to HTMLSourcesManager, and WebResourceCompressor
 * implements it to collect the redirections.
 */
package com.galvedor;

import java.io.File;

public interface IWebServerCompression
{
  /** Serves <code>cloneResource</code> in place of the resource at the URL path <code>origURLPath</code>. */
  void addFileRedirection(String origURLPath, File cloneResource);

  /** Serves <code>cloneFile</code> in place of <code>origFile</code>. */
  void addFileRedirection(File origFile, File cloneFile);
}
