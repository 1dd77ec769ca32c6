/*
 * Stand-in for the platform's class com.galvedor.Utilities, which this bundle does not hold:
 * only the members that com.galvedor.js calls.
 */
package com.galvedor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.GZIPOutputStream;

public final class Utilities
{
  private Utilities() { }

  public static final Charset UTF8 = StandardCharsets.UTF_8;

  /** Returns the canonical file, or the absolute file where the canonical one cannot be determined. */
  public static File getCanonicalFile(File file)
  {
    try { return file.getCanonicalFile(); }
    catch (IOException e) { return file.getAbsoluteFile(); }
  }

  /** Writes the GZip version of <code>file</code> beside it, named FILE.gz. */
  public static void createOrUpdateGzip(File file) throws IOException
  {
    try ( OutputStream out = new GZIPOutputStream(new FileOutputStream(file.getPath() + ".gz")) )
    {
      Files.copy(file.toPath(), out);
    }
  }

  /**
   * Deletes a directory with all its files and subdirectories.
   * @param directory the directory to delete.
   * @param log if not null, receives a line for each deleted file and directory.
   */
  public static void deleteDirectoryRecursive(Path directory, PrintStream log) throws IOException
  {
    Files.walkFileTree(directory, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
      {
        return delete(file);
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException
      {
        if (e != null) throw e;
        return delete(dir);
      }

      private FileVisitResult delete(Path path) throws IOException
      {
        Files.delete(path);
        if (log != null) log.println("Deleted " + path);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
