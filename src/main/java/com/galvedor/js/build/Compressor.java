package com.galvedor.js.build;

import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.googlecode.htmlcompressor.compressor.HtmlCompressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;


/** Compressing JS & CSS. */
public class Compressor
{
  /**
   * When set, CSS and JS inputs are only concatenated or copied and HTML is returned unchanged; no
   * compressor process is started.
   */
  static boolean skipCompression = false;

  private static Compressor instance;

  /** The full pathname of the CSS compression Jar-file. */
  private final String cssJarPath;

  /** The full pathname of the JS compression Jar-file. */
  private final String jsJarPath;

  /**
   * The instance is created once; later calls return it whatever jarRoot they pass.
   */
  public static Compressor getInstance(File jarRoot) throws IOException
  {
    if (instance == null) {
      synchronized (Compressor.class) {
        if (instance == null) {
          instance = new Compressor(jarRoot);
        }
      }
    }

    return instance;
  }

  /**
   * Determines <code>jarPath</code> for the specified file, which otherwise throws a <code>FileNotFoundException</code>.
   * @param jarFile the Jar-file name to locate, as a class loader resource.
   * @param description an info text for errors.
   * @throws FileNotFoundException as explained.
   */
  private static String resolveJarPath(String jarFile, String description) throws FileNotFoundException
  {
    try {
      // The resource must be a plain file on disk; a URL inside a Jar makes new File(uri) throw,
      // which, like any failure here, ends as FileNotFoundException.
      URL url = Compressor.class.getClassLoader().getResource(jarFile);
      if (url != null) {
        URI uri = url.toURI();
        File file = new File(uri);
        if (file.isFile())
          return file.getCanonicalPath();
      }
    } catch (Exception e) { }

    throw new FileNotFoundException(description + " Jar file '" + jarFile + "' is not found");
  }

  private Compressor(File jarRoot) throws FileNotFoundException
  {
    // Both Jars are resolved eagerly, so a missing one fails getInstance rather than the first
    // compression.
    cssJarPath = resolveJarPath("load/closure-stylesheets-1.5.0-jar-with-dependencies.jar", "CSS compressor");
    jsJarPath = resolveJarPath("load/closure-compiler-v20261118.jar", "JS compressor");
  }

  /**
   * Invokes Closure <code>closure-stylesheets</code>.
   * @param sourceFile a file whose parent directory relative <code>sourceFiles</code> refer to.
   * @param sourceFiles one or more source file, relative to that parent directory.
   * @return the temporary file with the compressor output.
   */
  public File invokeCSSCompressor(File sourceFile, List<String> sourceFiles) throws IOException
  {
    // The fixed prefix keeps the name above the three characters File.createTempFile requires,
    // e.g. "app.min.css" gives "iiziCompress-app-".
    final String tempFilePrefix = "iiziCompress-" + nameBeforeDot(sourceFile) + '-';
    final File   tempFile       = File.createTempFile(tempFilePrefix, ".css");

    invokeCSSCompressor(sourceFile.getParentFile(), tempFile, sourceFiles);

    return tempFile;
  }

  /**
   * Invokes Closure <code>closure-stylesheets</code>.
   * @param sourceFile the file to read <code>CSS</code> source code from.
   * @param outputFile the file receiving the compressor output.
   */
  public void invokeCSSCompressor(File sourceFile, File outputFile) throws IOException
  {
    // Canonicalizing gives a parent directory even for a bare relative name like "a.css".
    sourceFile = Utilities.getCanonicalFile(sourceFile);
    final File   directory  = sourceFile.getParentFile();
    final List<String> files = new ArrayList<>();
    files.add(sourceFile.getName());

    invokeCSSCompressor(directory, outputFile, files);
  }

  /**
   * Invokes Closure <code>closure-stylesheets</code>.
   * @param directory the directory that relative <code>inputFiles</code> refers to, any URL:s
   * are not resolved.
   * @param outputFile the file receiving the compressor output.
   * @param inputFiles one or more input file, relative to <code>directory</code>.
   * @throws IOException on I/O problems.
   */
  public void invokeCSSCompressor(File directory, File outputFile, List<String> inputFiles) throws IOException
  {
    if (skipCompression) {
      File sourceFile = null;

      try ( FileOutputStream writer = new FileOutputStream(outputFile) )
      {
        // Files are joined in list order, each behind a comment naming its canonical path and
        // followed by a newline.
        for (final String name : inputFiles)
        {
          sourceFile = resolveInputFile(directory, name).getCanonicalFile();
          final byte[] fileName = ("/* CSS file " + sourceFile.getPath() + " */\n\n").getBytes(Utilities.UTF8);
          writer.write(fileName);
          final byte[] fileContent = Files.readAllBytes(sourceFile.toPath());
          writer.write(fileContent);
          writer.write('\n');
        }
      }
      catch (IOException e) { throw e; }
      catch (InvalidPathException e) {
        if (sourceFile != null)
          throw new IOException("Invalid path \"" + sourceFile.getPath() + "\"", e);

        throw new IOException("Invalid path", e);
      }
    } else {

      final List<String> fullCommand = new ArrayList<>();

      // A full path to the running JVM's java is needed because the child gets an empty
      // environment, hence no PATH.
      fullCommand.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      fullCommand.add("-jar");
      fullCommand.add(cssJarPath);
      fullCommand.add("--allow-unrecognized-functions");
      fullCommand.add("--allow-unrecognized-properties");
      // Input names go through unchanged; relative ones resolve against the working directory set
      // below.
      fullCommand.addAll(inputFiles);

      ILog.INFO(getClass(), "Invoking CSS compressor: " + String.join(" ", fullCommand));

      final File stderr = File.createTempFile("iiziCompress-CSS-stderr-",".out");
      try
      {
          final ProcessBuilder builder = new ProcessBuilder(fullCommand);
          builder.directory(directory);
          builder.redirectError(stderr);
          // The compressor writes its result to standard output, which goes straight into
          // outputFile.
          builder.redirectOutput(outputFile);
          // The child inherits none of the caller's environment variables.
          builder.environment().clear();

          final Process process = builder.start();
          try {
            process.waitFor();
          } catch (InterruptedException e) {
            process.destroyForcibly();
            try { process.waitFor(); } catch (InterruptedException ignore) {}
            // A killed process leaves partial output, so it is removed before failing.
            outputFile.delete();
            throw new IOException("Compress process interrupted", e);
          }
          final int exitValue = process.exitValue();

          reportProcessResult("CSS", exitValue, stderr);

          // On failure outputFile is kept and its path printed for inspection.
          if (exitValue != 0)
          {
            System.err.println("Errornous CSS output = " + outputFile.getAbsolutePath());
            throw new IOException("Failed CSS compression, return code " + exitValue);
          }
      }
      finally { stderr.delete(); }
    }
  }

  /** The name of <code>file</code> up to its first dot, or the whole name if it has none. */
  static String nameBeforeDot(File file)
  {
    final String name = file.getName();
    final int    dot  = name.indexOf('.');
    // E.g. "app.min.js" gives "app".
    return dot < 0 ? name : name.substring(0, dot);
  }

  /** The file of an input name: relative to <code>directory</code> unless absolute. */
  private static File resolveInputFile(File directory, String name)
  {
    final File file = new File(name);
    // An absolute name ignores directory.
    return file.isAbsolute() ? file : new File(directory, name);
  }

  /** JavaScript compression level. */
  public enum Level {
    WHITESPACE_ONLY,
    /**
     * Names are passed verbatim as --compilation_level, so they must match Closure Compiler's
     * level names.
     */
    SIMPLE};

  /**
   * Invokes Closure <code>closure-compiler</code>.
   * @param sourceFile a file whose parent directory relative <code>sourceFiles</code> refer to.
   * @param sourceFiles one or more input file, relative to that parent directory.
   * @param level the compression level.
   * @return the temporary file with the compressor output.
   */
  public File invokeJSCompressor(File sourceFile, List<String> sourceFiles, Level level) throws IOException
  {
    final String tempFilePrefix = "iiziCompress-" + nameBeforeDot(sourceFile) + '-';
    final File   tempFile       = File.createTempFile(tempFilePrefix, ".js");

    invokeJSCompressor(sourceFile.getParentFile(), tempFile, level, sourceFiles);

    return tempFile;
  }

  /**
   * Invokes Closure <code>closure-compiler</code>.
   * @param sourceFile the source file to read and compress.
   * @param outputFile the file receiving the compressor output.
   * @param level the compression level.
   * @throws IOException on I/O problems.
   */
  public void invokeJSCompressor(File sourceFile, File outputFile, Level level) throws IOException
  {
    // directory is null for a bare relative name; the child then runs in the current directory,
    // and the absolute input path still resolves.
    final File   directory  = sourceFile.getParentFile();
    final List<String> files = new ArrayList<>();
    files.add(sourceFile.getAbsolutePath());

    invokeJSCompressor(directory, outputFile, level, files);
  }

  /**
   * Invokes Closure <code>closure-compiler</code>.
   * @param directory the directory that relative <code>inputFiles</code> refers to,
   * any URL:s are not resolved.
   * @param outputFile the file receiving the compressor output.
   * @param level the compression level.
   * @param inputFiles one or more input file, relative to <code>directory</code> unless absolute.
   * @throws IOException on I/O problems.
   */
  public void invokeJSCompressor(File directory, File outputFile, Level level, List<String> inputFiles) throws IOException
  {
    if (skipCompression) {
      File sourceFile = null;

      try
      {
        // A single file is copied byte for byte, without the name comment added when
        // concatenating.
        if (inputFiles.size() == 1) {
          sourceFile = resolveInputFile(directory, inputFiles.get(0));

          Files.copy(sourceFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
          try ( FileOutputStream writer = new FileOutputStream(outputFile) )
          {
            for (final String name : inputFiles)
            {
              sourceFile = resolveInputFile(directory, name);
              final byte[] fileName = ("/* JS file " + sourceFile.getCanonicalPath() + " */\n\n").getBytes(Utilities.UTF8);
              writer.write(fileName);
              final byte[] fileContent = Files.readAllBytes(sourceFile.toPath());
              writer.write(fileContent);
              writer.write('\n');
            }
          }
      }
      catch (IOException e) { throw e; }
      catch (InvalidPathException e) {
        if (sourceFile != null)
          throw new IOException("Invalid path \"" + sourceFile.getPath() + "\"", e);

        throw new IOException("Invalid path", e);
      }
    } else {
      // One input is compiled in place; several are first combined into a temporary file.
      final boolean simpleCompression = inputFiles.size() == 1;

      File singleOrCombinedJsFile = null;
      File stderrFile = null;
      StringBuilder inputFilesText = null;
      File inputFile = null;
      int exitValue = 0;

      try
      {
        stderrFile = File.createTempFile("iiziCompress-JS-stderr-", ".out");

        inputFilesText = new StringBuilder();
        if (simpleCompression)
        {
          singleOrCombinedJsFile = Utilities.getCanonicalFile(resolveInputFile(directory, inputFiles.get(0)));
          inputFilesText.append(singleOrCombinedJsFile.getPath());
        }
        else
        {
          // Concatenate the files into one, wrapped in a function.

          singleOrCombinedJsFile = Utilities.getCanonicalFile(File.createTempFile("izCompress-",".js"));
          try ( FileOutputStream writer = new FileOutputStream(singleOrCombinedJsFile) )
          {
            // The wrapper makes all files' top-level declarations local to one shared function
            // scope, and the four globals become parameters the compressor may shorten.
            writer.write("(function(window,document,location,navigator){".getBytes(StandardCharsets.US_ASCII));

            for (final String name : inputFiles)
            {
              inputFile = Utilities.getCanonicalFile(resolveInputFile(directory, name));

              final String fileName = inputFile.getPath();
              inputFilesText.append("\n").append(" - ").append(fileName);
              final byte[] fileNameComment = ("\n" + "/* JavaScript file \"" + fileName + "\" */\n").getBytes(Utilities.UTF8);
              writer.write(fileNameComment);
              final byte[] fileContent = Files.readAllBytes(inputFile.toPath());
              writer.write(fileContent);
              writer.write('\n');
            }

            writer.write("\n})(window,document,location,navigator);".getBytes(StandardCharsets.US_ASCII));
          }
        }


        final List<String> fullCommand = new ArrayList<>();

        fullCommand.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java" + SystemConfig.EXE_EXT);
        // Caps the child JVM heap at 2 GB.
        fullCommand.add("-Xmx2g");
        fullCommand.add("-jar");
        fullCommand.add(jsJarPath);

        fullCommand.add("--charset");
        fullCommand.add("UTF-8");
        fullCommand.add("--compilation_level");
        fullCommand.add(level.name());
        // Same input and output language means no transpiling; with polyfills and library
        // injection off nothing is added, and dependency mode NONE keeps every input.
        fullCommand.add("--language_in");
        fullCommand.add("ECMASCRIPT_2020");
        fullCommand.add("--language_out");
        fullCommand.add("ECMASCRIPT_2020");
        fullCommand.add("--rewrite_polyfills");
        fullCommand.add("false");
        fullCommand.add("--inject_libraries");
        fullCommand.add("false");
        fullCommand.add("--dependency_mode");
        fullCommand.add("NONE");

        fullCommand.add("--js");
        fullCommand.add(singleOrCombinedJsFile.getPath());

        if (simpleCompression)
          ILog.INFO(getClass(),"Invoking JS compressor: " + String.join(" ",fullCommand) + " for file: " + inputFilesText);
        else
          ILog.INFO(getClass(),"Invoking JS compressor: " + String.join(" ",fullCommand) + " for files:" + inputFilesText);

          final ProcessBuilder builder = new ProcessBuilder(fullCommand);

          builder.directory(directory);
          builder.redirectOutput(outputFile);
          builder.redirectError(stderrFile);
          builder.environment().clear();

          final Process process = builder.start();
          try {
            process.waitFor();
          } catch (InterruptedException e) {
            process.destroyForcibly();
            try { process.waitFor(); } catch (InterruptedException ignore) {}
            throw new IOException("Compress process interrupted", e);
          }
          // exitValue stays 0 for failures before the process ends, so those still delete the
          // temporary files.
          exitValue = process.exitValue();

          reportProcessResult("JS", exitValue, stderrFile);

          if (exitValue != 0)
          {
            // With nonempty output, stderr is also copied next to it as "<output>.err"; the
            // temporary files are kept by the catch below.
            if (outputFile.length() > 0)
            {
              final String errorName = outputFile.getAbsolutePath() + ".err";
              Files.copy(stderrFile.toPath(), new File(errorName).toPath(), StandardCopyOption.REPLACE_EXISTING);
              throw new IOException("Failed JS compression, return code " + exitValue + ", " +
                                    "see file contents of stderr in path " + errorName + " " +
                                    "and JS code in " + singleOrCombinedJsFile);
            } else
              throw new IOException("Failed JS compression, return code " + exitValue + ", " +
                                    "see file contents in temp-file of JS code in " + singleOrCombinedJsFile);
          }
      }
      catch (IOException e) {
        // Keep the temporary files for inspection when the compressor failed.
        if (exitValue != 0)
          singleOrCombinedJsFile = stderrFile = null;

        throw e;
      }
      catch (InvalidPathException e) {
        if (inputFile != null)
          throw new IOException("Invalid path \"" + inputFile + "\"", e);

        throw new IOException("Invalid path", e);
      }
      finally {
        // In the single-file case this is the caller's input, so it is never deleted.
        if (!simpleCompression && singleOrCombinedJsFile != null)
          singleOrCombinedJsFile.delete();

        if (stderrFile != null)
          stderrFile.delete();
      }
    }
  }

  /**
   * Compresses the HTML of the specified file using <code>HtmlCompressor</code> and writes it to <code>outputFile</code>.
   * @param htmlFile the file with HTML.
   * @param charset the character set, defaults to UTF-8 if null.
   */
  public static void compressHTML(File htmlFile, File outputFile, Charset charset) throws IOException
  {
    // A null charset means UTF-8 for both reading and writing.
    if (charset == null) charset = Utilities.UTF8;

    try {
      final String html = Files.readString(htmlFile.toPath(), charset);
      final String compressedHtml = compressHTML(html);

      // Existing output is truncated, not appended to.
      Files.writeString(outputFile.toPath(), compressedHtml, charset, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }
    catch (InvalidPathException e) {
      throw new IOException("Invalid path \"" + htmlFile.getPath() + "\"", e);
    }
  }

  /** Compresses the specified HTML. */
  public static String compressHTML(String html) throws IOException
  {
    // The input comes back unchanged, even null.
    if (skipCompression) {
      // Skip compressing.
      return html;
    }


    try
    {
      HtmlCompressor htmlCompressor = new HtmlCompressor();

      // Inside the try, so this and any other failure surfaces as one IOException whose message
      // holds the whole input HTML.
      if (html == null) throw new IOException("input HTML source is null");

      String compressedHtml = htmlCompressor.compress(html);

      if (compressedHtml == null) throw new IOException("compressedHtml is null");

      return compressedHtml;
    }
    catch (Throwable e) {
      final String errorCode = "Failed HTML compression:" + "\n\n" + html;

      throw new IOException(errorCode, e);
    }
  }

  /**
   * Reports the process result.
   * @param kind "JS" or "CSS"
   * @param errorFile path of stderr with possible error, warning or information message
   */
  private void reportProcessResult(String kind, int exitValue, File errorFile)
  {
    // Empty stderr is not read; a failure is then logged with the exit code only.
    if (errorFile.length() > 0)
    {
      StringBuilder errorContent = new StringBuilder();
      try ( BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(errorFile), Utilities.UTF8)) )
      {
        String line;
        while ((line = reader.readLine()) != null)
          errorContent.append(line).append('\n');
      }
      catch (IOException e) {
        // Text read before the error is kept, with a separator before the error note.
        if (errorContent.length() > 0) errorContent.append("...\n---\n");
        errorContent.append("Error reading stderr file: " + e);
      }

      // Only positive exit codes are logged as failures; callers throw on any nonzero code.
      if (exitValue > 0)
      {
        ILog.SEVERE(getClass(), "Failed " + kind + " compression of file " + errorFile + ", return code "
                                + exitValue + ":" + "\n    " + errorContent.toString().replace("\n","\n    "));
      }
      else
      if (!errorContent.isEmpty())
      {
        ILog.WARNING(getClass(), kind + " compression resulted in warnings: " + errorFile
                                 + "\n:    " + errorContent.toString().replace("\n","\n    "));
      }
    }
    else
    if (exitValue > 0)
      ILog.SEVERE(getClass(), "Failed " + kind + " compression of file " + errorFile + ": return code " + exitValue);
  }
}
