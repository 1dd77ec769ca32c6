package com.galvedor.js.build;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.js.build.Compressor.Level;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * This is the executable for the iiziRun Builder ZIP creation.
 * 
 * The JavaScript and CSS files of the "www" directories of iiziRunDevel, iiziRun_Custom and
 * iiziRun_CustomizedTemplate are compressed (other files are copied) into a temporary directory,
 * which is then zipped as "www.zip" into the "com.galvedor.run/runtime-builder/resources" directory.
 * The "scripts" directory, the Dojo directory, the index.html and main.js files and the special
 * JS files are placed into the same resources directory.
 */
public class RuntimeBuilderCompressor {

  /**
   * These names are copied unchanged from a "www/js" directory into www-js instead of being
   * compressed into the temporary tree. The match is case-sensitive on the file name.
   */
  private static final Set<String> SPECIAL_JS_FILES = Set.of("msg.js", "setup.js");

  /** Verbose output of compression. */
  static boolean verbose;

  // members read from the structure
  private String                                jarPath;  
  private File                                  rootDir;
  private File                                  customizedDir;
  private File                                  customDir;
  private File                                  develDir;
  private File                                  tempDir;
  private File                                  jsOutputDir;
  private int                                   compressedCount;
  private Compressor                            compressor;

  /**
   * Exit codes: a zero result lets the JVM end normally; 1 is an unexpected exception, 2 a setup,
   * copy or jar failure, 9 a usage error.
   */
  public static void main(final String[] args) {
    int result = new RuntimeBuilderCompressor().run(args);
    if (result != 0)
      System.exit(result);
  }

  private RuntimeBuilderCompressor() {
    // not normally callable directly
  }

  /**
   * Accepts exactly one non-option argument, the root directory, and the option -verbose in any
   * letter case. Anything else prints the usage and returns 9.
   */
  private int run(final String[] args) {
    // first simple parse of args
    for (String arg : args)
      if (arg.startsWith("-")) {
        switch (arg.substring(1).toLowerCase()) {
          case "verbose":
            verbose = true;
            break;
          default:
            return printUsage();
        }
      } else {
        // A second path argument is a usage error.
        if (rootDir != null)
          return printUsage();
        else
          try {
            // The canonical form resolves links and ".." so the suffix check and the parent walk
            // below see the real location.
            rootDir = new File(arg).getCanonicalFile();
            if (!rootDir.isDirectory())
              throw new FileNotFoundException();
          } catch (IOException e) {
            System.err.println("Root directory for iiziRunCustom " + rootDir + ": " + e.getMessage());
            return 2;
          }
      }

    // the root directory is required
    if (rootDir == null)
      return printUsage();

    //
    // normal execution
    try {
      // The archives are built by the jar tool of the running Java installation, not by one found
      // on the PATH.
      final File jarFile = new File(System.getProperty("java.home") + "/bin/jar" + SystemConfig.EXE_EXT).getCanonicalFile();
      if (!jarFile.canExecute()) {
        System.err.println("Cannot find Java 'jar' executable");
        return 2;
      }
      jarPath = jarFile.getPath();
    } catch (IOException e) {
      System.err.println("Cannot find Java 'jar' executable");
      e.printStackTrace(System.err);
      return 2;
    }
    
    try {
      rootDir = rootDir.getCanonicalFile();
      compressor = Compressor.getInstance(rootDir);
      String rootDirString = rootDir.getAbsolutePath().replace('\\', '/');
      // Each accepted suffix has three path segments. This keeps the three getParentFile calls
      // below non-null and makes them land on the directory above the suffix.
      if ( !rootDirString.endsWith("/com.galvedor.js/js/root") // normal Eclipse Run or Maven Build
          && !rootDirString.endsWith("/iiziServer/output/root") // for Server build
          && !rootDirString.endsWith("/tmp/js/root") // debugging
          && !rootDirString.endsWith("/temp/js/root") // debugging
          ) {
        System.err.println(
            "Expected root directory to end with '/com.galvedor.js/js/root' (normal Eclipse Run or Maven Build), '/tmp/js/root' or "
            + "'/temp/js/root' (debugging) or '/iiziServer/output/root' (Server build) but is " + rootDirString);
        return 2;
      }
      
      // Example: for "/ws/com.galvedor.js/js/root" this is "/ws". locateProjectDir then searches
      // it and up to four of its parents.
      final File projectsDir =
          rootDir.getParentFile().getParentFile().getParentFile();

      customizedDir = locateProjectDir(projectsDir, 0);
      customDir = locateProjectDir(projectsDir, 1);
      develDir = locateProjectDir(projectsDir, 2);

      if (customizedDir == null) {
        System.err.println("Failed to locate the iiziRun_CustomizedTemplate directory for iiziRun Builder sources. Root path is "
            + rootDir + ", found parent " + projectsDir);
        return 2;
      }
      if (customDir == null) {
        System.err.println("Failed to locate the iiziRun_Custom directory for iiziRun Builder sources. Root path is "
            	+ rootDir + ", found parent " + projectsDir);
        return 2;
      }
      if (develDir == null) {
        System.err.println("Failed to locate the iiziRunDevel directory for iiziRun Builder sources. Root path is "
            + rootDir + ", found parent " + projectsDir);
        return 2;
      }

      // The resources directory is in a sibling of the directory holding iiziRun_Custom. For
      // example, "/ws/iiziRun_Custom" gives "/ws/com.galvedor.run/runtime-builder/resources".
      final File runProjectDir = customDir.getParentFile();
      final File resourcesDir = new File(runProjectDir,
          "com.galvedor.run" + File.separatorChar + "runtime-builder" + File.separatorChar + "resources").getCanonicalFile();
      if (!resourcesDir.isDirectory() && new File(resourcesDir, "dojo.zip").isFile()) {
        System.err.println("Failed to locate 'dojo.zip' in com.galvedor.run resource directory '" + resourcesDir + '\'');
        return 2;
      }

      if (verbose) {
        System.out.println("\nRuntimeBuilderCompressor:");
        System.out.println("-------------------------\n");
      }

      // www-js receives msg.js, setup.js and msg-customized.js. It is emptied first because the
      // plain copies in processDirectory do not replace existing files.
      jsOutputDir = new File(resourcesDir, "www-js");
      if (jsOutputDir.exists()) {
        if (verbose)
          System.out.println("Deleting previous JS directory in " + jsOutputDir);
        Utilities.deleteDirectoryRecursive(jsOutputDir.toPath(), null); // reset destination directory
      }
      if (!jsOutputDir.isDirectory()) {
        boolean success = jsOutputDir.mkdir();
        if (!success) {
          System.err.println("Failed creating '" + jsOutputDir + "' subdirectory");
          return 2;
        }
      }
      
      // copy the customized "msg.js" as "msg-customized.js"
      final File msgFile = new File(customizedDir, "www/js/msg.js").getCanonicalFile();
      if (verbose)
        System.out.println("Copying customized '" + msgFile + "' to 'resources_js/msg-customized.js'");
      Files.copy(msgFile.toPath(), new File(jsOutputDir, "msg-customized.js").toPath(), StandardCopyOption.REPLACE_EXISTING);

      // collect compress tasks
      final ArrayList<CompressTask> tasks = new ArrayList<>();
      // Must run before the parallel step: it fills tasks, creates tempDir and already copies
      // every file that is not compressed.
      collectCompressTasks(tasks);

      // execute tasks in parallel
      if (!tasks.isEmpty()) {
        ILog.INFO(getClass(), "Compressing " + tasks.size() + " files in parallel");

        IOException failure = null;
        // The pool has twice the processor count of threads. invokeAll blocks until every task has
        // finished, so shutdown and awaitTermination only release the threads.
        try (ExecutorService pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 2)) {
          pool.invokeAll(tasks);
          pool.shutdown();
          pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
          // check for a failure that occurred
          for (CompressTask task : tasks) {
            // Each task catches its own IOException and records it, so failures are read from the
            // tasks rather than the returned futures. The first one in collection order is
            // rethrown below.
            failure = task.failure;
            if (failure != null)
              break;
          }
        } catch (Throwable t) {
          // Any other throwable here is only logged, and the run goes on to the zip steps.
          ILog.SEVERE(getClass(), "Failed executing the " + tasks.size() + " compress tasks", t);
        }
        if (failure != null)
          throw failure;
      }

      // zip the "scripts" directory
      final File scriptsDir = new File(customizedDir, "scripts");
      if (!scriptsDir.isDirectory())
        throw new IOException("Missing 'scripts' directory for iiziRun Customized: " + scriptsDir);
      final File scriptsZipFile = new File(resourcesDir, "scripts.zip");
      if (scriptsZipFile.exists())
        Files.delete(scriptsZipFile.toPath()); // replace existing
      if (verbose)
        System.out.println(" - Creating Build Scripts ZIP file '" + scriptsZipFile + "' from '" + customizedDir + "', subdirectory 'scripts' containing 'compress*' files:");
      // jar runs with customizedDir as working directory, so the entries are named "scripts/...".
      // "M" suppresses the manifest and "v" lists each entry.
      final Process pWrite = new ProcessBuilder().directory(customizedDir)
          .redirectError(Redirect.INHERIT)
          .redirectOutput(Redirect.INHERIT)
          .command(new String[] {jarPath, verbose ? "cvfM" : "cfM", scriptsZipFile.getAbsolutePath(), "scripts"})
          .start();
      final int waitRC = pWrite.waitFor();
      if (waitRC != 0) {
        System.err.println("Jar command returned RC = " + waitRC);
        return 2;
      }

      // zip the Dojo directory
      final File dojoZipFile = new File(resourcesDir, "dojo.zip");
      if (dojoZipFile.exists())
        Files.delete(dojoZipFile.toPath()); // replace existing
      if (verbose)
        System.out.println(" - Creating Dojo ZIP file '" + dojoZipFile + "'");
      final Process pDojoWrite = new ProcessBuilder().directory(new File(develDir, "www").getCanonicalFile())
          .redirectError(Redirect.INHERIT)
          .redirectOutput(Redirect.INHERIT)
          .command(new String[] {jarPath, verbose ? "cvfM" : "cfM", dojoZipFile.getAbsolutePath(), "D"})
          .start();
      final int waitDojoRC = pDojoWrite.waitFor();
      if (waitDojoRC != 0) {
        System.err.println("Jar command returned RC = " + waitDojoRC);
        return 2;
      }

      // handle the two special "index.html" files
      final File customIndexSource = new File(customDir, "www/index.html").getCanonicalFile();
      final File customIndexTarget = new File(resourcesDir, "custom-index.html");
      if (verbose)
        System.out.println(" - Compressing " + customIndexSource + " to " + customIndexTarget);
      Compressor.compressHTML(customIndexSource, customIndexTarget, Utilities.UTF8);
      compressedCount++;

      final File customizedIndexSource = new File(customizedDir, "www/index.html").getCanonicalFile();
      final File customizedIndexTarget = new File(resourcesDir, "customized-index.html");
      if (verbose)
        System.out.println(" - Compressing " + customizedIndexSource + " to " + customizedIndexTarget);
      Compressor.compressHTML(customizedIndexSource, customizedIndexTarget, Utilities.UTF8);
      compressedCount++;

      // handle the two special "main.js" files
      final File customMainSource = new File(customDir, "www/js/main.js").getCanonicalFile();
      final File customMainTarget = new File(resourcesDir, "custom-main.js");
      if (verbose)
        System.out.println(" - Compressing " + customMainSource);
      // This is called directly on this thread, so an IOException here ends the run with return
      // code 1.
      compressor.invokeJSCompressor(customMainSource, customMainTarget, Level.SIMPLE);
      compressedCount++;

      final File customizedMainSource =
          new File(customizedDir, "www/js/main.js").getCanonicalFile();
      final File customizedMainTarget = new File(resourcesDir, "customized-main.js");
      if (verbose)
        System.out.println(" - Compressing " + customizedMainSource);
      compressor.invokeJSCompressor(customizedMainSource, customizedMainTarget,
          Level.SIMPLE);
      compressedCount++;

      if (verbose) {
        System.out.println("\nCompressed " + compressedCount + " files.\n");
      }
      
      // create the www.zip file
      final File wwwZipFile = new File(resourcesDir, "www.zip");
      if (wwwZipFile.exists()) {
        if (verbose)
          System.out.println("Deleting previous ZIP '" + wwwZipFile + "'");
        Files.delete(wwwZipFile.toPath());
      }
      if (verbose)
        System.out.println("Creating Web Resources ZIP file '" + wwwZipFile + "' for all files 'www/*' in directory '" + tempDir + "':");
      // Runs in tempDir so the entries start "www/". It must follow the parallel step, whose tasks
      // write into tempDir.
      final Process pWwwWrite = new ProcessBuilder().directory(tempDir)
          .redirectError(Redirect.INHERIT)
          .redirectOutput(Redirect.INHERIT)
          .command(new String[] {jarPath, verbose ? "cvfM" : "cfM", wwwZipFile.getAbsolutePath(), "www"})
          .start();
      final int waitRCWWW = pWwwWrite.waitFor();
      if (waitRCWWW != 0) {
        System.err.println("Jar command returned RC = " + waitRCWWW);
        return 2;
      }

      // delete temp output directory
      if (verbose)
        System.out.println("Deleting temporary directories '" + tempDir+ "'");
      // Reached only on the success path. Earlier returns and exceptions leave tempDir in place.
      Utilities.deleteDirectoryRecursive(tempDir.toPath(), null);
      
      if (verbose)
        System.out.println("\nCompleted successfully!");

      return 0;
    } catch (Throwable t) {
      t.printStackTrace(System.err);
      return 1;
    }
  }
  
  /**
   * Find the iiziRun project subdirectory.
   * 
   * @param rootDir The directory where the search starts; up to four of its parents are searched as well.
   * @param mode 0=iiziRun_CustomizedTemplate, 1=iiziRun_Custom, otherwise iiziRunDevel.
   * @return The project directory, null if not found.
   */
  private static File locateProjectDir(final File rootDir, final int mode) {
    final String projectDirName;
    switch (mode) {
      case 0: // customizedTemplate
        projectDirName = "iiziRun_CustomizedTemplate";
        break;
      case 1: // custom
        projectDirName = "iiziRun_Custom";
        break;
      default:
        projectDirName = "iiziRunDevel";
        break;
    }

    // check if rootDir or one of its parents contains the desired subdir
    File subdir = rootDir;
    // Five passes: the start directory plus up to four parents, stopping early at the file system
    // root.
    for (int i = 0; i < 5; i++) {
      final File projectDir = new File(subdir, projectDirName);
      if (projectDir.isDirectory()) {
        final File wwwDir = new File(projectDir, "www");
        // A candidate needs www, www/js and icons. A same-named directory lacking them is passed
        // over, and the search continues upward.
        if (projectDir.isDirectory() && wwwDir.isDirectory() && new File(wwwDir, "js").isDirectory() && new File(projectDir, "icons").isDirectory()) {
          if (mode == 0 || mode == 1) // customized template or custom directories: skip checks of iiziRunDevel
            return projectDir;
          // we're in iiziRunDevel: must contain its Dojo subdirectories
          if (!new File(wwwDir, "common").isDirectory() ||
              !new File(wwwDir, "css").isDirectory() ||
              !new File(wwwDir, "D").isDirectory() ||
              !new File(wwwDir, "images").isDirectory() ||
              !new File(wwwDir, "jquery").isDirectory() ||
              !new File(wwwDir, "jsc").isDirectory() ||
              !new File(wwwDir, "jsr").isDirectory())
            return null;
          // Only reached when all seven subdirectories exist. For iiziRunDevel, a missing one
          // returned null above without searching higher parents.
          return projectDir;
        }
      }
      subdir = subdir.getParentFile();
      if (subdir == null)
        break;
    }

    // not found
    return null;
  }

  private static int printUsage() {
    System.err.println("RuntimeBuilderCompressor: syntax: RuntimeBuilderCompressor [-verbose] path-to-a-project");
    return 9;
  }

  private void collectCompressTasks(ArrayList<CompressTask> tasks) throws IOException {
    if (verbose)
      System.out.println("Compressing JS and CSS files from " + develDir + ", " + customDir);

    // A later put for an already mapped relative path replaces its directory but keeps its first
    // position. So for each path only the last project's directory is processed:
    // iiziRun_CustomizedTemplate overrides iiziRun_Custom, which overrides iiziRunDevel.
    final LinkedHashMap<String, File> mapping = new LinkedHashMap<>();

    // Only iiziRunDevel skips its www/images tree.
    mapWebDirectory(develDir.getCanonicalPath(), new File(develDir, "www"), mapping, true);
    mapWebDirectory(customDir.getCanonicalPath(), new File(customDir, "www"), mapping, false);
    mapWebDirectory(customizedDir.getCanonicalPath(), new File(customizedDir, "www"), mapping, false);

    // Created only after mapping succeeded, so a mapping failure leaves no temporary directory
    // behind.
    tempDir = Files.createTempDirectory("RuntimeBuilder").toFile().getCanonicalFile();
    
    // mapping complete, copy to a destination subdirectory
    for (Map.Entry<String, File> entry : mapping.entrySet())
      processDirectory(entry.getValue(), new File(tempDir, entry.getKey()), tasks);
  }

  /**
   * Build the relative destination path for a mapping entry file.
   * 
   * @param rootPath Process the subdirectory tree beginning with this path
   * @param dir The directory entry
   * @param mapping The destination mapping for an individual file
   * @param skipHuge Skip the images directory
   * @throws IOException If the canonical path cannot be determined or is not below rootPath
   */
  private static void mapWebDirectory(final String rootPath, final File dir, final LinkedHashMap<String, File> mapping, final boolean skipHuge) throws IOException {
    // determine the destination path relative to rootPath
    final String fullPath = dir.getCanonicalPath();
    if (!fullPath.startsWith(rootPath))
      throw new IOException("Directory " + dir.getAbsolutePath() + " does not start with " + rootPath);
    // The +1 drops the separator after rootPath. For example, rootPath "/ws/iiziRunDevel" with
    // "/ws/iiziRunDevel/www/js" gives "www/js". The key keeps the platform separator; only the
    // checks below use the slash form.
    final String relPath = fullPath.substring(rootPath.length() + 1);
    final String relUnixPath = relPath.replace('\\', '/');
    // Matches directories below "www/D". That tree is packed separately into dojo.zip.
    if (relUnixPath.startsWith("www/D/"))
      return; // dojo is not handled here
    if (skipHuge && relUnixPath.startsWith("www/images/"))
      return;

    // not excluded: process
    mapping.put(relPath, dir);

    // recurse
    final File[] files = dir.listFiles();
    // Recurses into directories only, skipping names that start with ".svn".
    if (files != null)
      for (File file : files)
        if (file.isDirectory() && !file.getName().startsWith(".svn"))
          mapWebDirectory(rootPath, file, mapping, skipHuge);
  }

  /**
   * This is the worker routine that compresses JS/CSS files from the source
   * directory to a corresponding sub directory below the targetRoot directory.
   *
   * @param sourceDir Current source directory
   * @param targetDir Current destination directory
   * @param tasks The collected compress tasks
   * @throws IOException Creating directories or copying files
   */
  private void processDirectory(File sourceDir, File targetDir, ArrayList<CompressTask> tasks) throws IOException {
    final File[] files = sourceDir.listFiles();
    if (files == null)
      return;

    if (verbose) {
      System.out.println(" - Processing directory " + sourceDir);
    }

    String fileName;
    for (File file : files) {
      if (file.isDirectory())
        continue; // sub-directories have been collected by mapWebDirectory before
      fileName = file.getName();
      if (fileName.startsWith(".svn"))
        continue; // skip

      // The target directory is created on the first regular file, even when that file is then
      // skipped below. A source directory with only subdirectories gets its counterpart only
      // through a deeper createDirectories.
      if (!targetDir.isDirectory()) {
        try {
          Files.createDirectories(targetDir.toPath());
        } catch (InvalidPathException e) {
          throw new IOException("Cannot create destination directory: Invalid path \"" + targetDir + "\"", e);
        }
      }

      // Files directly in a "www" directory are left out of the temporary tree.
      if (sourceDir.getPath().replace('\\', '/').endsWith("/www"))
        continue; // skip files in main web directory
      final File target = new File(targetDir, fileName);
      File copyTarget = target;
      String copyInfo = "";
      final boolean special;
      // Lowercased so the extension checks ignore case, while SPECIAL_JS_FILES is matched against
      // the original name.
      final String targetName = fileName.toLowerCase();
      if (targetName.endsWith(".css")) {
        // compress CSS files always
        if (verbose)
          System.out.println(" - Compressing CSS file " + target);
        tasks.add(new CompressTask(file, target, true));
        // Only queued here, so compressedCount counts queued files, not successful compressions.
        compressedCount++;
        continue;
      }
      if (targetName.endsWith(".js") && !targetName.endsWith(".min.js")) { // .min.js files are already compressed
        if (sourceDir.getPath().replace('\\', '/').endsWith("/www/js")) { // msg.js and setup.js are copied unchanged to the JS output directory
          if (SPECIAL_JS_FILES.contains(fileName)) {
            copyTarget = new File(jsOutputDir, fileName);
            copyInfo = " to " + copyTarget;
            special = true;
          } else if (targetName.equals("main.js")) {
            continue; // ignore in this place, handled separately at the end
          } else
            special = false; // handle all other js files as "normal" files
        } else
          // normal js source file in any directory except ".../www/js"
          special = false;
      } else
        special = true;

      // special covers every copied file: all non-JS files, .min.js files, and msg.js/setup.js.
      // The latter two go to jsOutputDir, all others to the same relative place in tempDir.
      if (special) {
        // copy
        if (verbose)
          System.out.println(" - Copying file " + target + copyInfo);
        // Tracks which path conversion raised InvalidPathException, first the source and then the
        // target, so the message names the right one.
        File invalidFile = file;
        try {
          final Path sourcePath = file.toPath();
          invalidFile = copyTarget;
          // Without REPLACE_EXISTING the copy fails if the target exists. This relies on fresh
          // tempDir and www-js directories and on each relative directory being processed once.
          Files.copy(sourcePath, copyTarget.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        } catch (InvalidPathException e) {
          throw new IOException("Failed copying files: Invalid path \"" + invalidFile + "\"", e);
        }
      } else {
        // compress
        if (verbose)
          System.out.println(" - Compressing JS file " + target);
        tasks.add(new CompressTask(file, target, false));
        compressedCount++;
      }
    }
  }

  /**
   * Inner class so the worker can reach the shared compressor. failure is written by the worker
   * thread and read by the main thread once invokeAll has returned.
   */
  private class CompressTask implements Callable<Void> {

    final File source;
    final File target;
    final boolean isCss;
    IOException failure;

    private CompressTask(final File source, final File target, final boolean isCss) {
      this.source = source;
      this.target = target;
      this.isCss = isCss;
    }

    /**
     * Never throws: an IOException is stored in failure and logged, and the null return satisfies
     * Callable<Void>.
     */
    public final Void compress() {
      try {
        if (isCss)
          compressor.invokeCSSCompressor(source, target);
        else
          compressor.invokeJSCompressor(source, target, Level.SIMPLE);
      } catch (IOException e) {
        failure = e;
        ILog.SEVERE(getClass(), "Failed compression of " + source + " to " + target, e);
      }
      return null;
    }

    @Override
    public Void call() throws Exception {
      return compress();
    }
  }
}
