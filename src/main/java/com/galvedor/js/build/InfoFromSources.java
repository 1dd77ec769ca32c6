package com.galvedor.js.build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Purpose is to scan the iiziApp.html and iiziVSViewer.html files containing a list of all the
 * input JavaScript sources and CSS sources used for the main JavaScript code and return all of the
 * sources as a Java List.
 * <br/>
 * At the same time, search the given file for settings.<br/>
 * <br/>
 * Syntax of a setting:<br/>
 * <CODE>[SETTING-name-of-setting="setting-value"]</CODE><br/>
 */
public class InfoFromSources {
    static boolean debug = false;

    private static InfoFromSources instance;

    public static InfoFromSources getInstance() {
        if (instance != null)
            return instance;

        synchronized (InfoFromSources.class) {
            if (instance != null)
                return instance;
            instance = new InfoFromSources();
            return instance;
        }
    }

    static void log(String msg) {
        if (debug)
            System.out.println(msg);
    }

    /**
     * Returns the text between the first quote at or after pos and the next quote of the same
     * kind. Whichever of " and ' comes first wins, so for x='a"b' at pos 0 the result is a"b. It
     * throws ParseException on a missing quote and never returns null.
     */
    static String attributeValue(String source, int pos, int linenum) throws ParseException {
        int posQuote = source.indexOf('"', pos);
        int posAltQuote = source.indexOf('\'', pos);
        if (posQuote < 0 || (posAltQuote >= 0 && posAltQuote < posQuote))
            posQuote = posAltQuote;
        if (posQuote < 0)
            throw new ParseException("Missing quote" + " (line " + linenum + "): " + source, pos);

        char quote = source.charAt(posQuote);
        posQuote++;
        int endQuote = source.indexOf(quote, posQuote);
        if (endQuote < 0)
            throw new ParseException("Missing end quote" + " (line " + linenum + "): " + source, posQuote);
        // this can be relative to the position of these sources:
        return source.substring(posQuote, endQuote);
    }

    /**
     * Return the value of a specific attribute of the specified <code>tagName</code> in this <code>source</code>. It is
     * assumed that all tags and attributes are lower case.
     *
     * @param source  the <code>source</code> that possibly contains the tag and attribute name.
     * @param tagName the name of the tag.
     * @param name    the name of the attribute.
     * @param linenum the line number of the parsed source. This is only used for errors.
     * @return the attribute value, or <code>null</code> if none could be found.
     * @throws ParseException if a syntax error was found in the value.
     */
    static String getTagAttribute(String source, String tagName, String name, int linenum, StringBuilder commentIfSkipped) throws ParseException {
        return getTagAttributeMatching(source, tagName, name, null, null, linenum, commentIfSkipped);
    }

    /**
     * Return the value of a specific attribute of the specified <code>tagName</code> in this <code>source</code>. It is
     * assumed that all tags and attributes are lower case.
     *
     * @param source         the <code>source</code> that possibly contains the tag and attribute name.
     * @param tagName        the name of the tag.
     * @param name           the name of the attribute to get the value for.
     * @param matchAttribute optional. If this is set, all other attributes will be excluded unless the specified attribute has
     *                       the value specified in <code>matchValue</code>.
     * @param matchValue     optional. If this is set, it's value must be specified.
     * @param linenum        the line number of the parsed source. This is only used for errors.
     * @param commentIfSkipped Can be null. If the attribute is really found but the source is skipped because of the 'skipcompress'
     *                       command, then the attribute value is appended to this message.
     * @return the attribute value, or <code>null</code> if none could be found.
     * @throws ParseException if a syntax error was found in the value.
     */
    private static String getTagAttributeMatching(String source, String tagName, String name, String matchAttribute, String matchValue, int linenum, StringBuilder commentIfSkipped)
            throws ParseException {
        // must be followed by a space:
        int pos = source.indexOf("<" + tagName + " ");
        if (pos < 0)
            return null;

        // The name is searched anywhere after the tag, so it can hit inside another attribute's
        // name or value. The loop below accepts it only when spaces or '=' lead straight to a
        // quote.
        int attrPos = source.indexOf(name, pos);
        if (attrPos < 0)
            return null;

        boolean skipped = false;
        // Any " skipcompress" in the line marks the tag as skipped. It is removed before reading
        // the value, and attrPos is searched again because the removal shifts the text.
        if (source.indexOf(" skipcompress") > 0) {
            skipped = true;
            source = source.replace(" skipcompress", "");
            attrPos = source.indexOf(name, pos);
        }

        // With a filter, the first occurrence of matchAttribute after the tag must carry exactly
        // matchValue, for example rel="stylesheet". Otherwise the tag yields null.
        if (matchAttribute != null) {
            int matchPos = source.indexOf(matchAttribute, pos);
            if (matchPos < 0)
                return null;
            String value = attributeValue(source, matchPos, linenum);
            if (value == null)
                return null;
            if (!value.equals(matchValue))
                return null;
        }

        pos = attrPos + name.length();
        // check if its an actual attribute, and not just part of another attribute's name:
        char next;
        int end = source.length();
        // Skips the spaces and '=' between name and value, so src = "a.js" and src="a.js" both
        // give a.js.
        while (pos != end) {
            next = source.charAt(pos);
            if (next == ' ' || next == '=')
                pos++;
            else
                break;
        }
        next = source.charAt(pos);
        if (next != '"' && next != '\'')
            // not an attribute
            return null;

        String result = attributeValue(source, pos, linenum);
        // For a skipped tag with a buffer, the value goes into the buffer and null is returned, so
        // the caller records it as skipped rather than as a source. Without a buffer the value is
        // returned as if not skipped.
        if (skipped) {
            if (result != null) {
                if (commentIfSkipped != null) {
                    commentIfSkipped.append(result);
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * Exit code 9 means a usage error. main exits with 5 on a failure and with 0 on success.
     */
    private static void printUsageAndExit() {
        System.err.println("syntax: [-debug] -op file, where 'op' is -sources");
        System.exit(9);
    }

    /**
     * Command-line check of one HTML file: the found lists are discarded, so the run only
     * validates the file and, with -debug, prints the result. Any argument that is not a flag is
     * the file name, and a second one is a usage error.
     */
    public static void main(String[] args) {
        String fileName = null;
        int op = -1;
        if (args.length < 2)
            printUsageAndExit();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "-sources":
                    op = 0;
                    break;
                case "-debug":
                    debug = true;
                    break;
                case "-nodebug":
                    debug = false;
                    break;
                default:
                    if (fileName != null)
                        printUsageAndExit();
                    fileName = arg;
                    break;
            }
        }
        if (fileName == null)
            printUsageAndExit();

        try {
            switch (op) {
                case 0:
                    List<String> outputScripts = new ArrayList<>();
                    List<String> outputAmdScripts = new ArrayList<>();
                    List<String> outputCSS = new ArrayList<>();
                    getInstance().getSources(fileName, outputScripts, outputAmdScripts, outputCSS);
                    break;
                default:
                    printUsageAndExit();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.exit(5);
        }
        System.exit(0);
    }

    private InfoFromSources() {
    }

    /**
     * Same as the reader version.
     *
     * @see #getSources(String, java.io.BufferedReader, java.util.List, java.util.List, java.util.List, java.util.Map) this.getSources()
     */
    public void getSources(String htmlFileName, List<String> outputScripts, List<String> outputAmdScripts, List<String> outputCSS) throws IOException, ParseException {
        // Results are appended to the given lists, which are never cleared first.
        try (BufferedReader source = new BufferedReader(new FileReader(htmlFileName))) {
            getSources(htmlFileName, source, outputScripts, outputAmdScripts, outputCSS, null);
        }
    }

    /**
     * Scan the specified <code>source</code> as the content of the <code>htmlFileName</code> file for JavaScript and CSS source references and
     * add them to the <code>outputScripts</code>, <code>outputAmdScripts</code> and <code>outputCSS</code> lists, respectively.<br/>
     * <br/>
     * An attribute with the value 'skipcompress' means that that tag should not be compressed but added <em>as is</em> to the main
     * HTML file.<br/>
     * <br/>
     * A source of Javascript that includes other JavaScript code for AMD must be marked with the command <code>[TRANSFORM-AMD]</code>,
     * inside a comment anywhere, like this:<br/>
     * <code><!-- [TRANSFORM-AMD] --></code><br/>
     * A source marked with 'skipcompress' between the AMD markers is an error.<br/>
     * <br/>
     * Settings need to be defined via this tag:<br/>
     * <br/>
     * <code>[SETTING-name-of-setting="setting-value"]</code>
     * <br/>
     *
     * @param htmlFileName     file name that is used for log and error messages.
     * @param source    content of the <code>file</code>.
     * @param outputScripts will receive the references to the JavaScript sources, which is the <code>src</code> attribute
     *                  of any <code>&lt;script&gt;</code> tag that does not have the 'skipcompress' command in the line.
     * @param outputAmdScripts             will receive the AMD files that are between the <code>[TRANSFORM-AMD]</code> markers of the incoming <code>source</code>.
     * @param outputCSS will receive the CSS sources, which is the <code>href</code> attribute of any <code>&lt;link&gt;</code> tag
     *                  whose <code>rel</code> attribute is set to <code>stylesheet</code> and does
     *                  not have the 'skipcompress' command in the line.
     * @param outputSettings  can be null. Will receive any found setting.
     * @throws IOException    If an I/O error occurs reading from the file or a malformed or unmappable byte sequence is read.
     * @throws ParseException If the file is malformed.
     */
    public void getSources(String htmlFileName, BufferedReader source, List<String> outputScripts, List<String> outputAmdScripts, List<String> outputCSS, Map<String, String> outputSettings) throws IOException, ParseException {
        log("\nParsing HTML file \"" + htmlFileName + "\" for JavaScript and CSS sources\n");
        String srcLine;
        boolean isIgnoreArea = false, isAmdMode = false;
        int linenum = 0;
        StringBuilder commentIfSkipped = new StringBuilder();
        LinkedHashSet<String> foundScripts = new LinkedHashSet<>();
        LinkedHashSet<String> foundSkippedScripts = new LinkedHashSet<>();
        LinkedHashSet<String> foundStyles = new LinkedHashSet<>();
        LinkedHashSet<String> foundSkippedStyles = new LinkedHashSet<>();
        boolean found = false;
        lines:
        while ((srcLine = source.readLine()) != null) {
            linenum++;
            // The BEGIN line and every following line up to and including the END line are
            // ignored. A line holding both markers opens an area rather than closing one.
            boolean isBeginMarker = srcLine.indexOf("[SKIP-build-BEGIN]") >= 0;
            boolean isEndMarker = srcLine.indexOf("[SKIP-build-END]") >= 0;
            if (isBeginMarker) {
                isIgnoreArea = true;
                continue;
            }
            if (isIgnoreArea) {
                if (isEndMarker)
                    isIgnoreArea = false;
                continue;
            }

            // A setting line is never scanned for tags, even when outputSettings is null. The key
            // sits between "[SETTING-" (9 chars) and the first '=', so [SETTING-mode="fast"] gives
            // mode -> fast.
            int pos = srcLine.indexOf("[SETTING-");
            if (pos >= 0) {
                if (outputSettings != null) {
                    int endPos = srcLine.indexOf('=', pos);
                    if (endPos < 0)
                        throw new ParseException("Invalid settings definition" + " (line " + linenum + "): " + srcLine, pos);
                    String key = srcLine.substring(pos + 9, endPos).trim();
                    String value = attributeValue(srcLine, endPos + 1, linenum);
                    outputSettings.put(key, value);
                    log(" - setting: " + key + " --> \"" + value + "\"");
                    found = true;
                }
                continue;
            }
            // Each marker line flips AMD mode, so the markers must come in pairs.
            pos = srcLine.indexOf("[TRANSFORM-AMD]");
            if (pos >= 0) {
                isAmdMode = !isAmdMode;
                continue;
            }

            // check script references:
            String line = srcLine.trim();
            // Cleared on every line so a skipped value from an earlier line is not reported again.
            commentIfSkipped.setLength(0);
            String scriptSource = getTagAttribute(line, "script", "src", linenum, commentIfSkipped);
            if (scriptSource != null) {
                // AMD sources go straight into the caller's list, deduplicated against everything
                // it already holds, and repeats are silently ignored.
                if (isAmdMode) {
                    // only put the result once into the array
                    boolean contains = outputAmdScripts.contains(scriptSource);
                    if (!contains) {
                        outputAmdScripts.add(scriptSource);
                        log(" - AMD : " + scriptSource);
                        found = true;
                    } else
                        continue lines;
                } else if (!foundScripts.add(scriptSource))
                    throw new InternalError("JavaScript source " + scriptSource + " in HTML file " + htmlFileName + " is added twice");
                continue;
            } else if (commentIfSkipped.length() > 0) {
                if (isAmdMode) {
                    System.err.println("\n" +
                            " - AMD: " + commentIfSkipped + "  ==>  *** SKIPPED ***  ==>  ILLEGAL SETTING !!!\n");
                    throw new InternalError("Shouldn't be: AMD source " + commentIfSkipped + " should NEVER be marked with 'skipcompress' in the HTML file " + htmlFileName);
                }
                if (!foundSkippedScripts.add(commentIfSkipped.toString()))
                    throw new InternalError("JavaScript source " + commentIfSkipped + " in HTML file " + htmlFileName + " is added twice to skipcompress'ed list");
                continue;
            }

            // check CSS references:
            String styleSource = getTagAttributeMatching(line, "link", "href", "rel", "stylesheet", linenum, commentIfSkipped);
            if (styleSource != null) {
                if (!foundStyles.add(styleSource))
                    throw new InternalError("CSS " + styleSource + " in HTML file " + htmlFileName + " is added twice");
            } else if (commentIfSkipped.length() > 0) {
                if (!foundSkippedStyles.add(commentIfSkipped.toString()))
                    throw new InternalError("CSS " + commentIfSkipped + " in HTML file " + htmlFileName + " is added twice to skipcompress'ed list");
            }
        }

        // now that everything worked, lets modify outputs:
        foundScripts.removeAll(foundSkippedScripts);
        outputScripts.addAll(foundScripts);
        foundStyles.removeAll(foundSkippedStyles);
        outputCSS.addAll(foundStyles);

        // Prints each group with a blank line between non-empty groups.
        if (debug) {
            if (found) {
                log("");
                found = false;
            }
            for (String entry : outputCSS) {
                log(" - CSS: " + entry);
                found = true;
            }
            if (found) {
                log("");
                found = false;
            }
            for (String entry : foundSkippedStyles) {
                log(" - CSS: " + entry + " ==> *** skipped ***");
                found = true;
            }
            if (found) {
                log("");
                found = false;
            }
            for (String entry : outputScripts) {
                log(" - JS : " + entry);
                found = true;
            }
            if (found) {
                log("");
                found = false;
            }
            for (String entry : foundSkippedScripts) {
                log(" - JS : " + entry + " ==> *** skipped ***");
                found = true;
            }
            if (found) {
                log("");
            }
        }
    }
}
