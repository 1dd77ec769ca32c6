package com.galvedor.js;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.license.LicenseSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.HashMap;
import java.util.List;

/**
 * Common methods for locating JavaScript files and directories.
 */
public class JSFiles
{
  /** This OSGI bundle identifier. */
  public static final String PLUGIN_ID = "com.galvedor.js";


  // The following keys are retrieved by the method getFile().

  /** The key for the root directory key name ("root") of JavaScript files and all other files. */
  public static final String ROOT = "root";

  /** The key for the Dojo JavaScript root directory ("dojo.root"). */
  public static final String DOJO_ROOT = "dojo.root";

  /** The key for the JQuery JavaScript file ("jquery.file"). */
  public static final String JQUERY_FILE = "jquery.file";

  /** JavaScript root for iiziRun developer. */
  public static final String IIZI_RUN_DEVEL_ROOT = "iiziRunDevel.root";

  /** JavaScript root for iiziRun custom. */
  public static final String IIZI_RUN_CUSTOM_ROOT = "iiziRunCustom.root";

  /** These files are required in development mode. */
  private static final List<String> developmentRootFiles = List.of(ROOT, DOJO_ROOT, "release." + DOJO_ROOT,
                                                                   JQUERY_FILE, "release." + JQUERY_FILE,
                                                                   IIZI_RUN_DEVEL_ROOT, IIZI_RUN_CUSTOM_ROOT);

  /** These files are required also in runtime mode. */
  private static final List<String> releaseRootFiles = List.of(ROOT, "release." + DOJO_ROOT,
                                                               "release." + JQUERY_FILE,
                                                               IIZI_RUN_DEVEL_ROOT, IIZI_RUN_CUSTOM_ROOT);

  /***
   * Returns the list of files that must exist in the root directory.
   *
   * @return a read-only list of file and directory names (input to method
   * getFile()).
   ***/
  public static List<String> getRootFiles()
  {
    // Development mode adds the plain "dojo.root" and "jquery.file" entries; both modes require
    // the "release." ones.
    return SystemConfig.isDevelopmentMode ? developmentRootFiles : releaseRootFiles;
  }

  /** The root directory of JavaScript etc. */
  private static File rootDirectory;

  /** What "dojo.root" refers to. */
  private static File dojoRoot;

  /** What "jquery.file" refers to. */
  private static File jQueryFile;

  /**
   * A cache of files per key (even those that are relative
   * to the root directory).
   */
  private static final HashMap<String,File> fileCache = new HashMap<>();

  /** System integration. */
  private static IGenericFileLocator fileLocator;

  /**
   * Takes effect only if set before the first getRoot call that resolves from the class location,
   * since the root is computed once.
   */
  public static void setFileLocator(IGenericFileLocator fileLocator)
  {
    JSFiles.fileLocator = fileLocator;
  }

  /** Returns the root directory, using the specified directory if it exists and no root is set yet. */
  public static File getRoot(File file)
  {
    // The root is resolved once; later calls return it even when a different directory is passed.
    if (rootDirectory == null)
    {
      // Locate root directory ("root") within bundle JAR or exploded directory.

      File rootDirectory;
      // A caller-supplied directory wins only if it already exists; otherwise the root is derived
      // from where this class was loaded.
      if (file != null && file.isDirectory())
        rootDirectory = file;
      else
      {
        final Class<JSFiles> thisClass = JSFiles.class;
        final ClassLoader classLoader = thisClass.getClassLoader();
        // The resource name is the class path, e.g. "com/galvedor/js/JSFiles.class", which the
        // four-parent walk below depends on.
        final URL classLocation = classLoader.getResource(thisClass.getName().replace('.','/') + ".class");
        if (classLocation == null)
          throw new InternalError("URL to \"" + thisClass.getName() + "\" in bundle " +
                                  PLUGIN_ID + " is not found");

        // A class inside a Jar gives no directory to walk up from, so the root is looked up
        // relative to the working directory instead.
        if (classLocation.toExternalForm().startsWith("jar:"))
        {
          // Running from a Jar file: look in the working directory or its parent.

          rootDirectory = new File(ROOT);
          if (!rootDirectory.isDirectory()) {
            rootDirectory = new File("../" + ROOT);
            if (!rootDirectory.isDirectory()) {
              throw new InternalError(
                  "Directory \"" + ROOT
                      + "\" in bundle or Jar file \"" + PLUGIN_ID + "\" is not found"
                      + " from current directory \""
                      + Utilities.getCanonicalFile(new File(".")).getPath() + "\""
                      + " or its parent");
            }
          }
        }
        else
        {
          try {
            // The integration locator may map bundle URLs that toURI cannot; without one, a
            // non-"file:" URL makes new File throw IllegalArgumentException, ending as
            // InternalError.
            final File classFile = fileLocator != null ? fileLocator.toFileURL(classLocation)
                                                       : new File(classLocation.toURI());
            // Four parents climb from JSFiles.class past js, galvedor and com to the classes root,
            // e.g. ".../bundle/bin/com/galvedor/js/JSFiles.class" gives ".../bundle/bin".
            rootDirectory = classFile.getParentFile().getParentFile().getParentFile().getParentFile();
            // Development mode, or a "bin" output folder, means one more step up: ".../bundle/bin"
            // becomes ".../bundle".
            if (SystemConfig.isDevelopmentMode || rootDirectory.getPath().endsWith("bin"))
              rootDirectory = rootDirectory.getParentFile();
            rootDirectory = rootDirectory.getCanonicalFile();

            // "js/root" is preferred; "root" directly in the bundle is checked only when there is
            // no "js" directory.
            final File PARENT_ROOT = new File(rootDirectory, "js");
            if(PARENT_ROOT.isDirectory())
            {
                rootDirectory = new File(PARENT_ROOT, ROOT);
                if (!rootDirectory.isDirectory())
                    throw new InternalError("Directory \"js/" + ROOT + "\" or \"" + ROOT + "\" in bundle " + PLUGIN_ID + " is not found, bundle root = " +
                                            rootDirectory);
            }
            else
            {
                final File plainRoot = new File(rootDirectory, ROOT);

                if (!plainRoot.isDirectory())
                    throw new InternalError("Directory \"js/" + ROOT + "\" or \"" + ROOT + "\" in bundle " + PLUGIN_ID + " is not found, bundle root = " +
                                            rootDirectory);
                rootDirectory = plainRoot;
            }

          } catch (IllegalArgumentException | URISyntaxException | IOException | NullPointerException e) {
            // NullPointerException here covers a class path too shallow for the parent walk.
            throw new InternalError("URI to \"" + ROOT + "\" directory \"" +
                                    classLocation.toExternalForm() + "\"" +
                                    " in bundle " + PLUGIN_ID + " is not found in file system" +
                                    ": " + e.getMessage(), e);
          } catch (InternalError e) {
            throw e;
          }
        }
      }

      // Called with the not yet canonical candidate, each time the root is computed here.
      LicenseSystem.assignWebServerRoot(rootDirectory);

      final File canonicalRoot = Utilities.getCanonicalFile(rootDirectory);
      // Another thread may have set the root meanwhile; the first value stays and is logged once.
      if (JSFiles.rootDirectory == null) {
        JSFiles.rootDirectory = canonicalRoot;
        ILog.INFO(JSFiles.class, "JavaScript root directory is \"" + canonicalRoot.getPath() + "\"");
      }
    }

    // This is the static field, the canonical root, not the local candidate above.
    return rootDirectory;
  }

  /**
   * Locates a file or directory through an index file in the root directory, which must contain a line
   * referring to a file, a directory, or an absolute path, not beginning with ';' (these are comments).
   *
   * <p>If a system property with <code>name</code> is set, this value is used instead
   * (even if it is a relative path).
   *
   * @param name the key.
   * @return the file named by the first non-comment line of the index file.
   * @throws InternalError on I/O error etc.
   */
  public static File getFile(final String name)
  {
    // All key lookups, including the root, are serialized on the cache.
    synchronized (fileCache)
    {
      File file = fileCache.get(name);
      // A cached null counts as not found, so a failed optional lookup is retried on the next
      // call.
      if (file != null) return file;

      // "root" has no index file; it is the root directory itself.
      if (name.equals(ROOT))
      {
        file = getRoot(null);
      }
      else
      {
        // A system property overrides the index file; a relative value resolves against the
        // working directory, not the root.
        final String filePath = System.getProperty(name);
        if (filePath != null)
        {
          file = new File(filePath);
          if (!file.exists())
            throw new InternalError("\"" + name +
                                    "\" system property is not set to an existing file or directory");
        }
        else
        {
          // The index file is named by the key, e.g. a file "dojo.root" inside the root directory.
          final File indexFile = new File(getRoot(null), name);
          try ( BufferedReader reader = new BufferedReader(new FileReader(indexFile)) )
          {
            String textName;
            while (true) {
              textName = reader.readLine();
              if (textName == null)
                throw new InternalError("\"" + name + "\" file does not contain a file or directory name");
              // Lines starting with ';' are skipped; the first other line is taken as is, even if
              // blank.
              if (textName.startsWith(";")) continue; // Skip comments
              break;
            }

            // A leading '/' counts as absolute even where File.isAbsolute needs a drive letter;
            // other names resolve against the root.
            final File namedFile = textName.startsWith("/") || new File(textName).isAbsolute() ? new File(textName) : new File(rootDirectory, textName);
            if (!namedFile.exists())
              throw new InternalError("\"" + name + "\" file specified the file or directory \"" + textName +
                                      "\" that does not exist for root \"" + rootDirectory.getAbsolutePath() + "\"");
            file = namedFile;
          }
          catch (Throwable e) {
            // The two iiziRun roots are optional: failure is only logged, in development mode, and
            // null is cached. Every other key fails hard, including the InternalErrors thrown
            // above.
            if (name.equals(IIZI_RUN_DEVEL_ROOT)) {
              if (SystemConfig.isDevelopmentMode) {
                ILog.WARNING(JSFiles.class, "Failed locating iiziRun Developer: " + e.getMessage() + " --> file \"" + indexFile.getAbsolutePath() + "\"");
              }
            } else if (name.equals(IIZI_RUN_CUSTOM_ROOT)) {
              if (SystemConfig.isDevelopmentMode) {
                ILog.WARNING(JSFiles.class, "Failed locating iiziRun Custom: " + e.getMessage() + " --> file \"" + indexFile.getAbsolutePath() + "\"");
              }
            } else {
              final String text = "Failure reading \"" + indexFile.getAbsolutePath() + "\"";
              ILog.SEVERE(JSFiles.class, text, e);
              throw new InternalError(text, e);
            }
          }
        }
      }

      fileCache.put(name, file);
      return file;
    }
  }

  /**
   * Returns a URL to the specified file in the root directory.
   *
   * @throws InternalError if the file is not found.
   */
  public static String getFileUrl(String filePath)
  {
    // A leading '/' is dropped so "/a.js" and "a.js" name the same file under the root.
    if (filePath.startsWith("/"))
      filePath = filePath.substring(1);

    final File file = new File(getRoot(null), filePath);
    if (!file.exists())
      throw new InternalError("File " + filePath + " does not exist!");

    try { return file.toURI().toURL().toExternalForm(); }
    catch (MalformedURLException e) { throw new InternalError("File " + filePath + " error: " + e); }
  }

  public static File getDojoRoot() {
    // Memoized; getFile throws rather than returning null for this key, so a null here only means
    // not yet looked up.
    return dojoRoot != null ? dojoRoot : (dojoRoot = getFile(JSFiles.DOJO_ROOT));
  }

  public static File getJQueryFile() {
    return jQueryFile != null ? jQueryFile : (jQueryFile = getFile(JSFiles.JQUERY_FILE));
  }

  /** A cache of replacement files. */
  private static final HashMap<String,ReplacementsCacheEntry> replacementsCache = new HashMap<>();

  /**
   * Reads a UTF-8 text file relative to the root and, for each marker/value pair, replaces every
   * text from one marker up to and including the next same marker by the value.
   * @param contentPath the filename relative to the root.
   * @param replaceAll pairs of marker and replacement value.
   * @return the content, with marked parts replaced by corresponding values.
   * @throws IOException on I/O problems.
   */
  public static String getReplacementsFile(final String contentPath, final String... replaceAll) throws IOException
  {
    ReplacementsCacheEntry cacheEntry;
    synchronized (replacementsCache) {
      cacheEntry = replacementsCache.get(contentPath);
      // An entry is reused only while the file's modification time is unchanged; a vanished file
      // reports 0 and is reread, so readString then throws.
      if (cacheEntry == null || cacheEntry.file.lastModified() != cacheEntry.lastModified)
      {
        if (cacheEntry != null) {
          replacementsCache.remove(contentPath);
        }

        final File contentFile = new File(getRoot(null), contentPath);
        final String contentText;
        try { contentText = Files.readString(contentFile.toPath(), StandardCharsets.UTF_8); }
        catch (InvalidPathException e) {
          // InvalidPathException is unchecked; it is reported as FileNotFoundException to fit the
          // declared IOException.
          throw new FileNotFoundException("File " + contentFile + " is not found");
        }

        cacheEntry = new ReplacementsCacheEntry();
        cacheEntry.file = contentFile;
        cacheEntry.lastModified = cacheEntry.file.lastModified();
        cacheEntry.text = contentText;

        replacementsCache.put(contentPath, cacheEntry);
      }
    }

    // The cached text is never modified; each replacement builds a new string.
    String content = cacheEntry.text;

    // Arguments come in marker/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
    // the last marker.
    for (int i = 0; i < replaceAll.length; ++i)
    {
      final String OLD = replaceAll[i++];
      final String NEW = replaceAll[i];
      final int OLD_LENGTH = OLD.length();
      int START_IDX;
      int END_IDX;
      // Each pass replaces the first marker pair, markers included, and rescans from the start; a
      // marker without a later twin stays. Example: marker "@@", value "X": "a@@1@@b@@2@@c"
      // becomes "aXbXc".
      while ((START_IDX = content.indexOf(OLD)) >= 0 && (END_IDX = content.indexOf(OLD, START_IDX + OLD_LENGTH)) >= 0)
        content = content.substring(0,START_IDX) + NEW + content.substring(END_IDX + OLD_LENGTH);
    }

    return content;
  }
}
