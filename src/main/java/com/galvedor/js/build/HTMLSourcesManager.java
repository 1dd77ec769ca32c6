/*
 * Keeps one shared cache of HTMLSourceInfo objects, one per canonical HTML file, and uses it to
 * point the web server at a compressed or rebuilt copy of each page. compressHTMLFiles calls
 * compressHTMLFile once per page. compressHTMLFile gets the cached info through getHTMLSourceInfo.
 * It then either registers the prepared compressed page or rebuilds the app page into a temporary
 * file.
 */
package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

public class HTMLSourcesManager {
    /**
     * Created lazily by getInstance, and the arguments of every call after the first are ignored.
     */
    private static HTMLSourcesManager instance = null;

    /**
     * Checks without locking for the common case, then checks again under the class lock so that
     * two racing first calls create only one manager.
     */
    public static HTMLSourcesManager getInstance(IWebServerCompression webServerCompression, ISourceResolver sourceResolver) {
        if (instance != null)
            return instance;

        synchronized (HTMLSourcesManager.class) {
            if (instance != null)
                return instance;

            instance = new HTMLSourcesManager(webServerCompression, sourceResolver);
            return instance;
        }
    }

    /**
     * Keyed by the file passed in. compressHTMLFile passes canonical files, so different spellings
     * of one page's path share a single entry.
     */
    private final HashMap<File, HTMLSourceInfo> sourceInfos = new HashMap<>();
    private final IWebServerCompression webServerCompression;
    private final ISourceResolver sourceResolver;

    private HTMLSourcesManager(IWebServerCompression webServerCompression, ISourceResolver sourceResolver) {
        this.webServerCompression = webServerCompression;
        this.sourceResolver = sourceResolver;
    }

    /**
     * Holding the map's lock means concurrent callers for the same file get the same
     * HTMLSourceInfo, built at most once.
     */
    public HTMLSourceInfo getHTMLSourceInfo(File htmlFile) throws FileNotFoundException {
        synchronized (sourceInfos) {
            HTMLSourceInfo sourceInfo = sourceInfos.get(htmlFile);
            if (sourceInfo == null) {
                sourceInfo = new HTMLSourceInfo(webServerCompression, sourceResolver, htmlFile);
                sourceInfos.put(htmlFile, sourceInfo);
            }
            return sourceInfo;
        }
    }

    /**
     * iiziApp.html is handled twice. The second pass is compression-only and has no service, so it
     * prepares the config but registers no redirection.
     */
    public void compressHTMLFiles(File installDir, IWebServerCompression webServerCompression, boolean skipCompression) throws IOException {
        compressHTMLFile(installDir, webServerCompression, skipCompression, "iiziApp.html", false);
        compressHTMLFile(installDir, null, skipCompression, "iiziApp.html", true);
        compressHTMLFile(installDir, webServerCompression, skipCompression, "iiziVSViewer.html", false);
    }

    public void compressHTMLFile(File installDir, IWebServerCompression webServerCompression, boolean skipCompression, String htmlFileName, boolean compressionOnly) throws IOException {
        File htmlFile = new File(installDir, htmlFileName).getCanonicalFile();
        if (!htmlFile.isFile())
            throw new FileNotFoundException(htmlFile.getAbsolutePath());

        HTMLSourceInfo htmlSourceInfo = getHTMLSourceInfo(htmlFile);
        // Skipping compression still uses the prepared config rather than rebuilding the page.
        if (skipCompression || htmlSourceInfo.isCompressedConfigPresent(compressionOnly)) {
            HTMLSourceInfo.Config htmlSourceConfig = htmlSourceInfo.getConfig(compressionOnly, false);
            File compressedHTMLFile = htmlSourceConfig.getCompressedHTML();

            // Compression-only passes, and calls without a service, leave the server's file
            // mapping unchanged.
            if (webServerCompression != null && !compressionOnly) {
                webServerCompression.addFileRedirection(htmlFile, compressedHTMLFile);
            }
            if (InfoFromSources.debug)
                System.out.println( "\n" +
                        "NEW HTML SOURCE:\n" +
                        htmlSourceConfig.source + "\n");
        } else {
            if (compressionOnly || skipCompression) {
                return;
            }
            // Only the app page is rebuilt here. Other pages that have no prepared config are
            // served as they are.
            if (!htmlFileName.equals("iiziApp.html")) {
                return;
            }
            try {
                // Removing the skipcompress markers leaves those tags in the served page as
                // ordinary tags.
                String newHtmlSource = TransformHTMLSource.getInstance().transform(htmlFile, false, true, true)
                        .replace(" skipcompress", "");
                File tempNewHtmlSource = File.createTempFile("iiziApp-", ".html");
                try(FileWriter fw = new FileWriter(tempNewHtmlSource)) {
                    fw.write(newHtmlSource);
                }
                if (InfoFromSources.debug)
                System.out.println("\n" +
                        "NEW HTML SOURCE (" + tempNewHtmlSource + "):\n" +
                        "+" + newHtmlSource + "\n");

                // Requests for the original page are then served from the temporary file.
                webServerCompression.addFileRedirection(htmlFile, tempNewHtmlSource);
            } catch (IOException|ParseException e) {
                // Failures are only printed, so the original page stays mapped and the caller
                // carries on.
                e.printStackTrace();
            }
        }
    }
}
