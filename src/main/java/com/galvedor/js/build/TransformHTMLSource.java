package com.galvedor.js.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;

/**
 * Allow to strip out unwanted tagged HTML source from an HTML INDEX file.<br/>
 * This will allow a single HTML page to return a customized page depending on calling parameters.<br/>
 * Embedding is done using the following tags:
 * <pre>
 *   [TRANSFORM-LOCAL]        source fragment is returned when transforming a LOCAL index page access
 *   [TRANSFORM-REMOTE]       source fragment is returned when transforming a REMOTE index page access
 *   [TRANSFORM-DEVEL]        source fragment is returned when transforming for DEVELOPMENT
 *   [TRANSFORM-PROD]         source fragment is returned when transforming for PRODUCTION
 *   [TRANSFORM-LOCAL-DEVEL]  source fragment is returned when transforming for LOCAL page access and DEVELOPMENT
 *   [TRANSFORM-LOCAL-PROD]   source fragment is returned when transforming for LOCAL page access and PRODUCTION
 *   [TRANSFORM-REMOTE-DEVEL] source fragment is returned when transforming for REMOTE page access and DEVELOPMENT
 *   [TRANSFORM-REMOTE-PROD]  source fragment is returned when transforming for REMOTE page access and PRODUCTION
 * </pre>
 * The DEVEL/PROD tags may also be followed by -LOCAL or -REMOTE. A fragment ends at the next line that
 * contains the same tag again. Fragments with any other [TRANSFORM-...] tag are removed.
 * <p>
 * All other lines that are not part of a TRANSFORM tag pair will be copied unconditionally. Lines containing
 * [TRANSFORM-AMD] are only handled as TRANSFORM tags when stripping.
 * <p>
 * HTML comments may end with '--&gt;' or '--]'; when not stripping, '--]' is replaced by '--&gt;'.
 * If comment stripping was requested using -strip, comments and empty lines are removed.
 * <p>
 * The output text is written to STDOUT.
 * 
 */
public class TransformHTMLSource {

  static boolean  debug  = false;

  private static TransformHTMLSource instance;

  /** Singleton */
  public static TransformHTMLSource getInstance() {
    // transform keeps all its parse state in local variables, so this single instance carries
    // nothing from one call to the next.
    TransformHTMLSource result = instance;
    if (result == null) {
      synchronized(TransformHTMLSource.class) {
        result = instance;
        if (result == null)
          instance = result = new TransformHTMLSource();
      }
    }
    return result;
  }

  static void log(final String msg) {
    if (debug)
      System.out.println(msg);
  }

  /**
   * Ends the JVM with status 9, so no caller continues after it.
   */
  private static void printUsage() {
    System.err.println("syntax: [-debug] [-strip] -pgm -loc -typ fileName\n"
        + "where:  -debug  is for debug output,\n"
        + "  -strip  strips HTML from empty lines and comments,\n"
        + "  -loc    is '-LOCAL' or '-REMOTE'\n"
        + "  -typ    is '-DEVEL' or '-PROD'");
    System.exit(9);
  }

  /**
   * Main call entry for standalone usage.
   *
   * @param args The command line arguments
   */
  public static void main(final String[] args) {
    // This is a quick reject only. The check after parsing enforces both types and the file name.
    if (args.length < 2)
      printUsage();

    // parse
    String fileName = null;
    boolean stripComments = false;
    int hostType = -1; // -1=not set, 0=remote, 1=local
    int versionType = -1; // -1=not set, 0=production, 1=development
    int status = 0;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      // Options match in any letter case, and a later one overrides an earlier one: "-local
      // -remote" ends as remote. Any other argument is the file name, and a second one is a usage
      // error.
      switch (arg.toUpperCase()) {
      case "-DEBUG":
        debug = true;
        break;
      case "-LOCAL":
        hostType = 1;
        break;
      case "-REMOTE":
        hostType = 0;
        break;
      case "-STRIP":
        stripComments = true;
        break;
      case "-DEVEL":
        versionType = 1;
        break;
      case "-PROD":
        versionType = 0;
        break;
      default:
        if (fileName != null)
          printUsage();
        fileName = arg;
        break;
      }
    }

    // check for required
    if (versionType < 0 || hostType < 0 || fileName == null)
      printUsage();

    // invoke
    try {
      final String transformed = TransformHTMLSource.getInstance().transform(fileName,
          hostType == 1, versionType == 1, stripComments);
      System.out.println(transformed);
    } catch (Exception e) {
      e.printStackTrace(System.err);
      // Any failure exits with status 5; success exits explicitly with 0.
      status = 5;
    }

    System.exit(status);
  }

  /** Private constructor to avoid instantiation. */
  private TransformHTMLSource() {
  }

  /**
   * Get HTML source that is tagged for a specific [TRANSFORM] context.
   *
   * @param fileName The name of the raw HTML to parse
   * @param isLocal Is index.html accessed LOCALy (default is REMOTE)
   * @param isDevelopment Is DEVELopment used (default is PRODuction)
   * @param isStripped true if any HTML comments should be removed from the transformed source
   * @return Transformed source
   * @throws IOException Reading the file
   * @throws ParseException Invalid TRANSFORM tags
   */
  public String transform(final String fileName, final boolean isLocal, final boolean isDevelopment,
      final boolean isStripped) throws IOException, ParseException {
    return transform(new File(fileName), isLocal, isDevelopment, isStripped);
  }

  /**
   * Get HTML source that is tagged for a specific [TRANSFORM] context.
   *
   * @param index The HTML to parse
   * @param isLocal Is index.html accessed LOCALy (default is REMOTE)
   * @param isDevelopment Is DEVELopment used (default is PRODuction)
   * @param isStripped true if any HTML comments should be removed from the transformed source
   * @return Transformed source
   * @throws IOException Reading the file
   * @throws ParseException Invalid TRANSFORM tags
   */
  public String transform(final File index, final boolean isLocal, final boolean isDevelopment,
      final boolean isStripped) throws IOException, ParseException {
    // These are the four tags that keep their fragment. For example, local production accepts
    // [TRANSFORM-LOCAL], [TRANSFORM-PROD], [TRANSFORM-LOCAL-PROD] and [TRANSFORM-PROD-LOCAL].
    // Every other tag removes its fragment.
    final String[] matches = new String[] {"[TRANSFORM-" + (isLocal ? "LOCAL]" : "REMOTE]"),
        "[TRANSFORM-" + (isDevelopment ? "DEVEL]" : "PROD]"),
        "[TRANSFORM-" + (isLocal ? "LOCAL" : "REMOTE") + (isDevelopment ? "-DEVEL]" : "-PROD]"),
        "[TRANSFORM-" + (isDevelopment ? "DEVEL" : "PROD") + (isLocal ? "-LOCAL]" : "-REMOTE]"),};
    boolean isComment = false;

    log("Transforming HTML file \"" + index.getCanonicalPath() + "\": local = " + isLocal +
        ", development = " + isDevelopment);

    String currentMatch = null, excludeMatch = null;
    final StringBuilder sb = new StringBuilder();
    int row = 0;
    try (final BufferedReader reader = new BufferedReader(new FileReader(index))) {
      String line;
      lines:
      while ((line = reader.readLine()) != null) {
        row++;
        // [TRANSFORM-AMD] lines are only handled as tags when stripping
        if (isStripped || line.indexOf("[TRANSFORM-AMD]") < 0) {
          // Without stripping, a line holding [TRANSFORM-AMD] is passed on as text even if it
          // holds another tag too. Otherwise only the first tag on a line counts, and the tag line
          // itself is never output.
          final int pos = line.indexOf("[TRANSFORM-");
          if (pos >= 0) {
            final int epos = line.indexOf(']', pos);
            if (epos < 0) {
              final String message = "Illegal TRANSFORM tag definiton, line=" + row + ": " + line;
              log(message);
              // The offset is the column within the line, not within the file.
              throw new ParseException(message, pos);
            }
            final String match = line.substring(pos, epos + 1);
            // check for enclosing tag
            if (currentMatch != null) {
              // Fragments do not nest: while one is open, the next tag must be the same one, and
              // it closes the fragment. A fragment still open at end of file raises no error; an
              // open include keeps the rest of the file and an open exclude drops it.
              if (!currentMatch.equals(match)) {
                final String message = "Invalid include TRANSFORM tag nesting, line=" + row + ": " + line;
                log(message);
                throw new ParseException(message, pos);
              }
              currentMatch = null;
              continue;
            }
            if (excludeMatch != null) {
              if (!excludeMatch.equals(match)) {
                final String message = "Invalid exclude TRANSFORM tag nesting, line=" + row + ": " + line;
                log(message);
                throw new ParseException(message, pos);
              }
              excludeMatch = null;
              continue;
            }
            // opening tag
            for (final String m: matches) {
              if (match.equals(m)) {
                currentMatch = m;
                continue lines;
              }
            }
            excludeMatch = match;
            continue;
          }
        }
        // Excluded lines are dropped before comment handling, so a comment opened inside an
        // excluded fragment does not carry over.
        if (excludeMatch != null)
          continue;
        // remove comments and empty lines
        int pos = 0, start = 0; // start: where the open comment begins in this line
        // isComment carries across lines, but start is reset for each line, so a comment begun on
        // an earlier line is cut from column 0.
        while (true) {
          if (isComment) {
            // If both endings occur, "-->" is taken even when "--]" comes first.
            int cpos = line.indexOf("-->", pos); // standard HTML comment ends with '-->'
            if (cpos < 0)
              cpos = line.indexOf("--]", pos); // substitute HTML comment ends with '--]'
            if (cpos >= 0) {
              isComment = false;
              pos = cpos + 3;
              // stop processing if all characters of the current line will be stripped
              if (isStripped) {
                // Example: "a <!-- b --> c" becomes "a  c" with pos back at 2, so further comments
                // on the same line are still found.
                line = line.substring(0, start) + line.substring(pos);
                pos = start;
                if (line.trim().isEmpty())
                  break;
              }
              continue; // comment end tag found, continue processing to check for another comment
            }
            // The comment stays open into the next line. Unstripped, the line is kept as read;
            // stripped, only the trimmed text before the comment survives.
            if (!isStripped) { // not stripped, leave comment
              sb.append(line).append('\n');
              log(line);
            } else if (!(line = line.substring(0, start).trim()).isEmpty()) { // keep the text before the comment
              sb.append(line).append('\n');
              log(line);
            }
            break; // next line
          }
          final int oi = line.indexOf("<!--", pos);
          if (oi < 0) {
            if (!isStripped) {
              // transform all remaining '--]' comment ends to '-->'
              int si = 0;
              // Runs only once no comment is open at the end of the line.
              while ((si = line.indexOf("--]", si)) >= 0) {
                line = line.substring(0, si) + "-->" + line.substring(si + 3);
                si += 3;
              }
            } else if (isComment)
              break;
            else {
              // Stripping also trims every kept line and drops blank ones.
              line = line.trim();
              if (line.isEmpty())
                break;
            }
            sb.append(line).append('\n');
            log(line);
            break;
          }
          isComment = true;
          start = oi;
          pos = oi + 4;
        }
      } // next line to process
    }
    // Trimming drops leading and trailing blank lines and the final newline.
    String result = sb.toString().trim();
    // use the release paths for dojo.root and jquery.file when not in development mode
    if (!isDevelopment) {
      result = result.replace("$dojo.root$", "$release.dojo.root$");
      result = result.replace("$jquery.file$", "$release.jquery.file$");
    }
    // In production the marker vanishes; in development it becomes "Development " including a
    // trailing space.
    return result.replace("%%DEVEL%%", isDevelopment ? "Development " : "");
  }

}
