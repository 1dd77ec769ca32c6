package com.galvedor.js.build;

import com.galvedor.prop.GColor;
import com.galvedor.virtual.VirtualThreads;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Use this class to find all colors in the variables.less file and build a
 * list of the CSS classes using them.
 * <p>
 * If main is run for the resources, the color definitions can be replaced with
 * colors that are unique.
 */
public class ListThemeColors {
    /** Command line: give more verbousity. */
    private static boolean verbose = false;
    /** Command line: print every processed CSS line (together with verbose). */
    private static boolean listOnly = false;
    private static final String[] colorPrefixes = new String[]{ "#", "rgb(", "rgba(" };
    private static int colorIndex;
    /* Make enough prime numbers for all needed RGB[A] colors after replacement of color values. */
    private static final int[] primes = new int[]{
            13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97, 101, 103, 107, 109,
            113, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197, 199, 211, 223, 227, 229,
            233, 239, 241, 251
    };
    private static int nextColor() {
        final int red = colorIndex;
        final int green = ++colorIndex;
        // There are 48 primes, so at most 47 colors can be created per theme before this throws.
        if(green == primes.length)
            throw new InternalError("MORE prime numbers needed, too many colors: problem in color identification?");
        // Builds a code whose low and high bytes are the same prime and whose middle byte is the
        // next prime. The first call gives 13 | 17<<8 | 13<<16 = 0x0D110D (856333). Because the
        // outer bytes are equal, the rgb() form (low byte first) and the #hex form (high byte
        // first) name the same color. Since the primes are distinct, each call gives a distinct
        // code.
        return primes[red] | (primes[green] << 8) | (primes[red] << 16);
    }

    // -----------------------------------------------------------------------------------------------------------

    /**
     * Main procedure.
     * @param args directory names to process.
     */
    public static void main(String[] args) {
        boolean any = false;
        try {
            for(String a : args) {
                // Options take effect in argument order, so they must come before the directories
                // they should affect.
                if(a.startsWith("-") || a.startsWith("/"))
                    switch(a.substring(1).toLowerCase()) {
                        case "v":
                        case "verbose":
                            verbose = true;
                            break;

                        case "l":
                        case "list":
                            listOnly = true;
                            break;

                        default:
                            fail("Unknown option '" + a + "'");
                    }
                else {
                    // The theme directory is made absolute so that the File objects from listFiles
                    // and from the tree walk compare equal with theme.variablesFile and
                    // referencedFiles.
                    final Theme theme = new Theme(new File(a).getAbsoluteFile());
                    collectDefinitions(theme.dir, theme);
                    findReferences(theme.dir, theme);
                    if(verbose)
                        System.out.println("Compile LESS files =\n  " + theme.referencedFiles.toString().replace(", ", ",\n   "));
                    buildTheme(theme);
                    System.out.println("\n------------------------\n");
                    theme.printSummary();
                    System.out.println("\n------------------------\n");
                    any = true;
                }
            } // for
            // Options alone are not enough; at least one directory must be given.
            if(!any)
                fail("No directories specified to process");
        } catch(IOException e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    private static void fail(String msg) {
        System.err.println(msg);
        System.exit(1);
    }

    // -----------------------------------------------------------------------------------------------------------

    /**
     * Directory scanner to find the definitions of colors.
     * @param dir directory that is processing.
     * @param theme theme object.
     */
    private static void collectDefinitions(File dir, Theme theme) throws IOException {
        final File[] files = dir.listFiles();
        if(files != null) {
            if(verbose)
                System.out.println(" - Processing directory " + dir.getAbsolutePath());
            for(File file : files) {
                if(file.isDirectory())
                    collectDefinitions(file, theme);
                else
                if(file.getName().endsWith(".less"))
                    if(parseVariables(theme, file)) {
                        System.err.println("Major theme problem: color definition(s) found in file '" + file.getAbsolutePath() +
                                "' that is not the main 'variables.less' file");
                        throw new IOException("Review the themes *.less files processing to support new format!");
                    }
            } // for files
        }
    }

    /**
     * Read a file and parse line by line <tt>variables</tt> definitions.
     * This processes pure variables definitions, not 'philtre' CSS class definitions.
     * @param theme theme object to fill.
     * @param file less file to parse
     * @return true if new color definitions were found in a file other than the main variables.less.
     */
    private static boolean parseVariables(Theme theme, File file) throws IOException {
        // read the file, parse the colours and create replacement rgb values
        final boolean isMain = file.equals(theme.variablesFile);
        boolean newColors = false;
        if(verbose)
            System.out.println("    - Processing file " + file.getAbsolutePath());
        try(BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
            String line;
            while((line = r.readLine()) != null) {
                if(isMain)
                    theme.lines.add(line);
                final String wols = line.trim();
                if(!wols.isEmpty() && wols.charAt(0) == '@') {
                    // Line begins with '@' meaning possible variable declaration.
                    // Perform a fast, simple check:
                    //   1. the variable line must end with ';'
                    //   2. the variable line must have colon
                    //   3. the variable name before colon must not have whitespace
                    //   4. the optional space is skipped from the value
                    //   5. the value must then be one of:
                    //      a. RGB color
                    //      b. RGB Alpha color
                    //      c. color name of CSS3
                    //      d. a variable name found and it is a color
                    final int len = wols.length();
                    if(wols.charAt(len-1) != ';')
                        continue; // ignore lines that does not end with ';'
                    final int ploc = wols.indexOf(':');
                    if(ploc <= 0)
                        continue;
                    final String varname = wols.substring(1, ploc);
                    if(varname.indexOf(' ') >= 0)
                        continue; // the name of the variable cannot have whitespace
                    int valueStart = ploc + 1;
                    while(valueStart < len) {
                        if(wols.charAt(valueStart) != ' ')
                            break;
                        valueStart++;
                    }
                    int colorKind = -1; // 0 = #hex or CSS3 name, 1 = rgb(), 2 = rgba()
                    String theColor = null;
                    final String value = wols.substring(valueStart, len - 1).trim(); // snip spaces from end and begin
                    // Only six-digit hex is taken here. Short forms fall through to the CSS3 name
                    // lookup.
                    if(value.startsWith("#") && value.length() == 7) {
                        try {
                            GColor.parseGColor(value);
                            theColor = value;
                            colorKind = 0;
                        } catch(ParseException e) {
                            // A malformed value stops the whole run instead of being skipped.
                            throw new InternalError("RGB[A] colors format in error: " + value, e);
                        }
                    } else
                    if(value.startsWith("rgb(") || value.startsWith("rgba(")) {
                        try {
                            GColor.parseGColor(value);
                            theColor = value;
                        } catch(ParseException e) {
                            throw new InternalError("RGB[A] color format in error: " + value, e);
                        }
                        colorKind = value.startsWith("rgb(") ? 1 : 2;
                    } else
                    if(GColor.getRGBColorFromCSS3Name(value) >= 0) {
                        theColor = value;
                        colorKind = 0;
                    } else {
                        // A reference is only recognised when the named color was defined on an
                        // earlier line. The aliasing variable still gets its own new code, so it
                        // is not replaced by the referenced color's value.
                        final ThemeColor col = theme.colors.get(value.substring(1));
                        if(value.startsWith("@") && col != null) {
                            // a color-color reference takes the kind of the referenced color
                            theColor = value;
                            // The alias is written in the same form (hex, rgb or rgba) as the
                            // color it points to.
                            colorKind = col.type;
                        }
                    }
                    if(theColor != null) {
                        if(colorKind < 0)
                            throw new InternalError("Unknown color type: color = " + theColor + ", line = " + wols);
                        final ThemeColor color;
                        // The first definition of a name wins. A later one keeps its original line
                        // in the output, because the replacement below is skipped.
                        if(theme.colors.containsKey(varname)) {
                            // Colors that are already defined are ignored.
                            System.err.println("       - Color '" + varname + "' = " + theColor + " --> ignored already defined!");
                            continue;
                        }
                        color = new ThemeColor(varname, theColor, colorKind);
                        theme.colors.put(varname, color);
                        newColors = true;
                        if(verbose) System.out.println("       - Color '" + varname + "' = " + theColor);
                        if(isMain) {
                            // The line was appended to theme.lines before parsing, so the last
                            // entry is the current line. The replacement is built from the trimmed
                            // text, so leading indentation is lost.
                            final String repl = wols.substring(0, valueStart) + color.cssValue() + "; /* REPLACED */";
                            theme.lines.set(theme.lines.size() - 1, repl);
                        }
                    }
                }
            } // for all lines of the file
        }
        // Definitions in the main file are expected. New names found in any other .less file make
        // collectDefinitions abort the run.
        return newColors && !isMain;
    }

    // -----------------------------------------------------------------------------------------------------------

    /**
     * Directory scanner to find the references of colors using theme colors
     * inside the (less) files.
     * @param dir directory that is processing.
     * @param theme theme object.
     */
    private static void findReferences(File dir, Theme theme) throws IOException {
        final File[] files = dir.listFiles();
        if(files != null) {
            if(verbose)
                System.out.println(" - Processing directory " + dir.getAbsolutePath());
            for(File file : files) {
                if(file.isDirectory())
                    findReferences(file, theme);
                else
                if(file.getName().endsWith(".less"))
                    scanFileForReferences(file, theme);
            } // for files
        }
    }

    /**
     * Read file line by line to find references from the file to known colors.
     * The file may contain normal declarations or CSS class definitions.
     * @param file file to scan and parse
     * @param theme theme object to modify.
     */
    private static void scanFileForReferences(File file, Theme theme) throws IOException {
        if(verbose)
            System.out.println("    - Processing file " + file.getAbsolutePath());
        // The presence of a colour name indicates a possible class usage.
        final String[] colors = theme.colorNames();
        try(BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
            String line;
            lines:
            while((line = r.readLine()) != null) {
                // Only declarations starting in the first column are skipped. A reference counts
                // only when '@' is not the first character of the trimmed line.
                if(line.isEmpty() || line.charAt(0) == '@') continue; // variable declarations
                line = line.trim(); // now strip spaces
                for(String color : colors) {
                    // so we look for the @xyz and if we find a @ not at the first position we assume reference
                    if(line.indexOf("@" + color) > 0) {
                        if(verbose) System.out.println("       - Refererence: " + line + " --> in file " + file.getAbsolutePath());
                        theme.referencedFiles.add(file);
                        // One reference is enough. The file is added once, in discovery order.
                        break lines; // one reference is enough for the file
                    }
                } // for all color definitions
            } // while there are lines
        }
    }


    // -----------------------------------------------------------------------------------------------------------

    /**
     * Build the theme from scratch: copy and create directories, replace
     * color values and compile less files.
     * @param theme theme data.
     * @throws IOException if anything goes wrong.
     */
    private static void buildTheme(Theme theme) throws IOException {
        final File[] variablesFile = new File[1];
        // The temp file is created only to reserve a unique name. It is deleted and recreated as a
        // directory.
        final File tempDir = File.createTempFile("iizi", "theme");
        final Path source;
        tempDir.delete();
        tempDir.mkdir();
        final ArrayList<File> lessFiles = new ArrayList<>();
        File relative = tempDir;
        try {
            theme.outputDir = tempDir.toPath();
            // The parent of the theme directory is mirrored, so the theme keeps its own directory
            // name inside the output.
            relative = theme.dir.getParentFile(); // parent of the theme directory
            source = relative.toPath();
        } catch(InvalidPathException e) {
            throw new IOException("Invalid path \"" + relative.getPath() + "\"", e);
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path file, BasicFileAttributes attrs) throws IOException {
                // The source root relativizes to an empty path, so the first call targets
                // outputDir itself.
                Files.createDirectories(theme.outputDir.resolve(source.relativize(file)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                final String fname = file.toString();
                if(fname.endsWith(".css") || fname.endsWith(".less")) {
                    final Path target = theme.outputDir.resolve(source.relativize(file));
                    if(file.toFile().equals(theme.variablesFile)) {
                        if(variablesFile[0] != null)
                            throw new InternalError("variables.less already written!");
                        variablesFile[0] = target.toFile();
                        // variables.less is written from the rewritten lines instead of being
                        // copied. The one-element array lets the anonymous visitor store the
                        // target.
                        try(BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(variablesFile[0]), "UTF-8"))) {
                            for(String l : theme.lines) {
                                w.write(l);
                                w.newLine();
                            }
                        }
                        if(verbose)
                            System.out.println(" - Written new variables.less file: " + variablesFile[0].getAbsolutePath());
                    } else
                        Files.copy(file, target);
                    // referencedFiles holds source files, but the copy in the output tree is what
                    // gets compiled.
                    if(theme.referencedFiles.contains(file.toFile()))
                        lessFiles.add(target.toFile());
                }
                return FileVisitResult.CONTINUE;
            }
        });
        /*
         * Compile the copied LESS files that reference theme colors.
         */
        for(File less : lessFiles) {
            final String lesspath = less.getAbsolutePath();
            // This removes "less" but keeps the dot, so "x.less" becomes "x.css" next to the copy.
            final String csspath = lesspath.substring(0, lesspath.length()-4) + "css";
            if(verbose)
                System.out.println(" - Compiling " + lesspath);
            // lessc is looked up only at %APPDATA%\npm\lessc.cmd.
            String exec = System.getenv("APPDATA") + "\\npm\\lessc.cmd";
            if(!new File(exec).exists())
                throw new InternalError("LESSC not found!");
            ProcessBuilder b = new ProcessBuilder(exec, lesspath, csspath);
            // stderr is merged into stdout, and the printer drains that single stream so the child
            // cannot block on a full pipe.
            b.redirectErrorStream(true);
            Process p = b.start();
            VirtualThreads.getVirtualThreads().startThread(new StreamPrinter(p.getInputStream()));
            try {
                int res = p.waitFor();
                if(res != 0)
                    throw new IOException("Failed execution LESSC " + res + " for " + lesspath);
            } catch(InterruptedException e) {
                throw new IOException("Failed execution LESSC for " + lesspath, e);
            }
        }

        if(variablesFile[0] == null)
            throw new InternalError("No written variables.less file found: review the code and theme!");
        // Only CSS under the copied theme directory is examined, both copied and freshly compiled
        // files.
        processCssDirectory(theme, variablesFile[0].getParentFile());
    }

    private static class StreamPrinter implements Runnable {
        private final BufferedReader reader;

        private StreamPrinter(InputStream stream) throws UnsupportedEncodingException {
            reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
        }

        @Override
        public void run() {
            String s;
            for(;;)
                try {
                    // A null read means end of stream, which ends the thread.
                    if((s = reader.readLine()) != null)
                        System.err.println(s);
                    else
                        break;
                } catch(IOException e) { // ignore
                }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Process CSS file contents.
     * @param theme theme data.
     * @param dir directory to process.
     * @throws IOException if a file cannot be read.
     */
    private static void processCssDirectory(Theme theme, File dir) throws IOException {
        final File[] files = dir.listFiles();
        if(files != null) {
            if(verbose)
                System.out.println(" - Processing directory " + dir.getAbsolutePath());
            for(File file : files) {
                if(file.isDirectory())
                    processCssDirectory(theme, file);
                else
                if(file.getName().endsWith(".css"))
                    rewriteCss(theme, file);
            } // for files
        }
    }


    private static class Theme {
        private final File dir;
        private final File variablesFile;
        private final ArrayList<String> lines = new ArrayList<>(); // Lines that we re-write as new variables.less
        private final HashMap<String, ThemeColor> colors = new HashMap<>();
        private final LinkedHashSet<File> referencedFiles = new LinkedHashSet<>(); // files in which we have colors referenced
        private Path outputDir; // temporary output directory
        private final ArrayList<String> messages = new ArrayList<>(); // unidentified color messages

        private Theme(File dir) {
            this.dir = dir;
            variablesFile = new File(dir, "variables.less");
            // The code sequence restarts for every theme, so themes processed in one run reuse the
            // same replacement colors.
            colorIndex = 0;
        }

        // Used by directory scanners to find color usages by searching for the names.
        private String[] colorNameCache;
        private String[] colorNames() {
            // The cache is filled on first use and never refreshed. It must only be called after
            // collectDefinitions has finished.
            if(colorNameCache == null)
                colorNameCache = colors.keySet().toArray(new String[colors.size()]);
            return colorNameCache;
        }

        private ThemeColor[] colorArrayCache;
        private ThemeColor[] colorArray() {
            // The same rule applies here: this is first used in rewriteCss, after all colors are
            // known.
            if(colorArrayCache == null)
                colorArrayCache = colors.values().toArray(new ThemeColor[colors.size()]);
            return colorArrayCache;
        }

        private void printSummary() {
            System.out.println("\n--- THEME " + dir.getName() + " ---\n\nFound " + colors.size() + " colors.\n");
            final ArrayList<String> used = new ArrayList<>();
            final ArrayList<String> notUsed = new ArrayList<>();

            for(ThemeColor color : colors.values())
                color.printReport(used, notUsed);


            if(!used.isEmpty()) {
                System.out.println("\nReferenced color names:");
                Collections.sort(used);
                for(String name : used)
                    System.out.println(" - " + name);
            }

            if(!notUsed.isEmpty()) {
                System.out.println("\nUnreferenced color names:");
                Collections.sort(notUsed);
                for(String name : notUsed)
                    System.out.println(" - " + name);
            }

            if(!messages.isEmpty()) {
                System.out.println("\nUnidentified colors:");
                for(String message : messages)
                    System.out.println(" - " + message);
            }
        }


    }

    private static class ThemeColor {
        private final String name, value;
        private final int type, code;
        private String cached;
        private final LinkedHashSet<String> usages = new LinkedHashSet<>();

        // From theme read the new class color definitions. The names
        // are theme variable names, i.e. @foo but name here is foo.
        private ThemeColor(String name, String value, int type) {
            this.name = name;
            this.value = value;
            this.type = type;
            this.code = nextColor();
        }

        /**
         * Translate the color code to a replacement value of the same kind
         * as the original definition (#hex, RGB or RGBA).
         * @return colour value to use as the color substitute.
         */
        private String cssValue() {
            String r = cached;
            if(r == null) {
                switch(type) {
                    case 0 -> {
                        String hex = Integer.toHexString(code);
                        // The first codes start with a byte below 16, so toHexString gives only
                        // five digits. For example, "d110d" is padded to "#0d110d".
                        while(hex.length() < 6)
                            hex = "0" + hex;
                        r = "#" + hex;
                    }
                    case 1 -> r = "rgb(" +
                            (code & 0xFF) + ", " + ((code >> 8) & 0xFF) + ", " + ((code >> 16) & 0xFF) +
                            ")";
                    case 2 -> r = "rgba(" +
                            (code & 0xFF) + ", " + ((code >> 8) & 0xFF) + ", " + ((code >> 16) & 0xFF) + // exactly same as RGB
                            ", 0." + code +
                            ")";
                    default -> { }
                }
                cached = r;
                if(verbose) System.out.println("> new color " + r + " created --> " + name + " --> was " + value);
            }
            return r;
        }

        private void addUsages(Collection<String> names, String location) {
            if(names.isEmpty())
                throw new InternalError(location + ": Add class called with no classes!");
            usages.addAll(names);
            if(verbose) {
                if(names.size() == 1) System.out.println(location + ": color definition found in class ["+names.iterator().next()+"]");
                else
                    System.out.println(location + ": color definitions found in classes " + names);
            }
        }

        private void printReport(ArrayList<String> used, ArrayList<String> notUsed) {
            final int count = usages.size();
            if(count > 0) {
                used.add(name);
                System.out.println();
                System.out.println("/* COLOR: \"" + name + "\" */");
                int cnt = 0;
                for(String usage : usages)
                    System.out.println(usage + (++cnt == count ? " {" : ","));
                System.out.println("  " + value);
                System.out.println("}");
            } else {
                notUsed.add(name);
            }
        }

    }

    /**
     * This only reads the CSS. It records class usages per theme color and unidentified colors,
     * and leaves the file unchanged.
     */
    private static void rewriteCss(Theme theme, File file) throws IOException {
        if(verbose)
            System.out.println("*** Process CSS: " + file.getAbsolutePath());
        String path = file.getAbsolutePath();
        final String outputDir = theme.outputDir.toFile().getAbsolutePath();
        // The +1 drops the separator, so locations print relative to the temporary output
        // directory.
        if(path.startsWith(outputDir))
            path = path.substring(outputDir.length()+1);
        try(BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"))) {
            int lineNum = 0;
            int depth = 0;
            int commentBegin = -1;
            boolean classList = false; // a line '.class,' continues the class list on the next line
            String line, className = "<none>";
            LinkedHashSet<String> classes = new LinkedHashSet<>();
            while((line = r.readLine()) != null) {
                // Collected classes are reset only outside any block and when no selector list is
                // pending. This lets ".a," followed by ".b {" on the next line build one list.
                if(depth == 0 && !classList) {
                    className = "<none>";
                    classes.clear();
                } else
                if(depth < 0) throw new InternalError("Nesting problem");
                lineNum++;
                int cut = line.length();
                int len = cut;
                // Only trailing ' ' characters are cut. An all-space line ends with cut 0 and is
                // skipped.
                while(cut != 0)
                    if(line.charAt(cut-1) != ' ') { // hard-coded as a space
                        if(cut != len)
                            line = line.substring(0, cut);
                        break;
                    } else
                        cut--;

                if(cut != 0) {
                    if(verbose && listOnly) System.out.println("Line " + lineNum + ": " + line);
                    // check for comment - a simple strategy
                    if(commentBegin < 0) {
                        commentBegin = line.indexOf("/*");
                        if(commentBegin >= 0) {
                            final int commentEnd = line.indexOf("*/", commentBegin+2);
                            if(commentEnd <= 0)
                                line = line.substring(0, commentBegin); // the comment goes on to later lines
                            else {
                                line = line.substring(0, commentBegin) + line.substring(commentEnd + 2);
                                commentBegin = -1;
                            }
                        }
                    } else {
                        final int commentEnd = line.indexOf("*/");
                        // The whole line is inside a multi-line comment.
                        if(commentEnd < 0) continue;
                        line = line.substring(commentEnd + 2);
                        commentBegin = -1;
                    }
                    line = line.trim();
                    if(line.isEmpty()) continue;
                    if(line.charAt(0) == '}') {
                        if(depth == 0)
                            throw new InternalError("Unexpected end of class definition (line#=" + lineNum + "): " + line);
                        depth--; // .classes { ... } <-- we are now here
                    } else
                    if(line.charAt(0) == '.') { // begin a new set of classes
                        final String clazz;
                        final int n1 = line.indexOf('{'); // shall be: .class, .class, .class {
                        final int n = line.indexOf(',');
                        // A line with a comma is one selector of a list. Only one comma is allowed
                        // per line, and depth is not raised until the line that carries '{'.
                        if(n > 0) {
                            if(n1 < n && n1 > 0) throw new InternalError("Unexpected end of class: " + line);
                            if(line.indexOf(',', n+1) > 0) throw new InternalError("Unexpected begin of second class definition: " + line);
                            if(line.indexOf('}', n+1) > 0) throw new InternalError("Not well formed class, end of class definition found: " + line);
                            // A selector list is accepted only at top level or one level deep.
                            if(depth > 1) throw new InternalError("Not really well formed, unexpected class definition: " + line);
                            clazz = line.substring(0, n).trim();
                        } else {
                            if(n1 <= 0) throw new InternalError("Not understood, line begins with '.' but does not contain comma or '{': " + line);
                            if(depth > 1) throw new InternalError("Not well formed class, already inside class definition: " + line);
                            if(line.indexOf('}', n1+1) > 0) throw new InternalError("Not well formed class, end of class definition found: " + line);
                            clazz = line.substring(0, n1).trim();
                            depth++;
                        }
                        if(!classes.add(clazz)) System.out.println("Class " + clazz + " defined multiple times: " + line);
                        className = clazz;
                        // This is true only for a comma line, which keeps the classes for the next
                        // line.
                        classList = n > 0;
                        continue; // next line
                    } else {
                        final int n1 = line.indexOf('{');
                        // Any other line with '{' after its first character (for example @media)
                        // opens a nesting level but adds no class.
                        if(n1 > 0) {
                            depth++;
                            continue; // NEXT !
                        }
                    }
                    //************************************************************************************************************
                    // we are not at the class line where class names begin - these may be commas.
                    int pos = -1;
                    int prefix = -1;
                // The order of colorPrefixes sets the switch index: 0 is hex, 1 is rgb(, 2 is
                // rgba(. Only the first occurrence of each prefix on a line is examined.
                rgb:for(String color : colorPrefixes) {
                        // The index is advanced at the top of the loop, so "continue rgb" still
                        // moves on to the next prefix.
                        prefix++;
                        pos = line.indexOf(color);
                        if(pos >= 0) {
                            String cl = null;
                            switch(prefix) {
                                case 0: { // #hex <- we HAVE to have a space for hex color codes...
                                    // A hex color needs six digits plus one delimiter character.
                                    // "#0d110d" at the very end of a line is skipped.
                                    if(pos + 7 >= line.length()) {
                                        System.err.println("Color # found, but no space for hex code: "+line.substring(pos) + " --> " + line);
                                        continue rgb;
                                    }
                                    for(int i = 1; i < 7; i++) {
                                        final char ch = line.charAt(pos+i);
                                        final char lower = Character.toLowerCase(ch);
                                        if((lower < '0' || lower > '9') && (lower < 'a' || lower > 'f')) {
                                            System.err.println("Color # code found in strange character (" + ch +") : " + line.substring(pos) + " --> " + line);
                                            continue rgb;
                                        }
                                    }
                                    // Only a space, ';', ',' or ')' may follow the six digits.
                                    if(" ;,)".indexOf(line.charAt(pos + 7)) < 0) {
                                        System.err.println("Color # found, but not a valid delimiter after for hex code: "+line.substring(pos) + " --> " + line);
                                        continue rgb;
                                    }
                                    cl = line.substring(pos, pos + 7);
                                    } break;

                                case 1:
                                case 2: {
                                        final int end = line.indexOf(')', pos+4); // also for 1,1,1 (no space)
                                        if(end < 0) {
                                            System.err.println("Color " + color + " found,  " + line.substring(pos) + " --> " + line);
                                            continue rgb;
                                        }
                                        cl = line.substring(pos, end+1);
                                    } break;
                                default:
                            }
                            if(cl != null) {
                                final String location = "[" + path + ":" + lineNum + "]";
                                final String usageClass = depth > 0 ? className : "<none>";
                                ThemeColor themeColor = null;
                                for(ThemeColor tc : theme.colorArray()) {
                                    // lessc may turn an rgb() value into #hex. The "#%06x" form
                                    // matches that output, and it is a valid match only because
                                    // the code's red and blue bytes are equal. Matching is on
                                    // exact text, so "rgb(13,17,13)" without spaces matches
                                    // nothing.
                                    if(tc.cssValue().equals(cl) || cl.equals(String.format("#%06x", tc.code))) { // lessc writes rgb() as #hex
                                        themeColor = tc;
                                        break;
                                    }
                                }
                                // An unknown color is only recorded as a message, even outside a
                                // class. The depth checks below apply to theme colors only.
                                if(themeColor == null) {
                                    theme.messages.add(location + ": Unidentified color in class \"" + usageClass + "\": " + line.trim());
                                } else {
                                    if(depth == 0) throw new InternalError("Excepted color inside class definition, line " + lineNum + ": " + line);
                                    if(depth > 1) throw new InternalError("Nested @media (?) color inside class definition not supported, line " +
                                            lineNum + ": " + line);
                                    if(themeColor == null) throw new InternalError("Impossible: " + line);
                                    // This throws if the color sits in a block that no '.'
                                    // selector opened, because the class set is then empty.
                                    themeColor.addUsages(classes, location);
                                }
                            } else
                                System.err.println("Internal error, no color " + color + " found: " + line.substring(pos) + " --> " + line);
                        }
                    }
                } // if not just empty line
            } // while lines of the file
        }
    }

}
