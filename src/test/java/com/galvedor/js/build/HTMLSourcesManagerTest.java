/*
 * Drives HTMLSourcesManager as a web server would: compressHTMLFiles runs over a directory of
 * pages, and an IWebServerCompression records each file-to-file redirection in a map. With a
 * complete remote production set, the page is expected to redirect to the built HTML, and the .dat
 * listing is read back into the Config lists. With no built set, iiziApp.html is expected to
 * redirect to a transformed copy. Two more cases check that an incomplete built set throws an
 * IOException, and that a Config created beforehand comes back prepared from getConfig.
 */
package com.galvedor.js.build;

import static com.galvedor.js.build.TestFiles.read;
import static com.galvedor.js.build.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.IWebServerCompression;

/** The library as the web server calls it, with its IWebServerCompression. */
public class HTMLSourcesManagerTest {

	@TempDir
	File dir;

	/**
	 * Filled only by the server below, keyed by the original page.
	 */
	final Map<File, File> redirections = new HashMap<>();

	final IWebServerCompression server = new IWebServerCompression() {
		// URL-path redirections are dropped, so the assertions see only file redirections.
		@Override
		public void addFileRedirection(String origURLPath, File cloneResource) {
		}

		@Override
		public void addFileRedirection(File origFile, File cloneFile) {
			redirections.put(origFile, cloneFile);
		}
	};

	final HTMLSourcesManager manager = HTMLSourcesManager.getInstance(server, null);

	@Test
	void redirectsToTheBuiltPageAndReadsItsListing() throws Exception {
		File page = write(dir, "iiziApp.html", "<html></html>\n");
		write(dir, "iiziVSViewer.html", "<html></html>\n");
		// All six outputs, plain and gzipped, exist beside the page, which makes the built set
		// complete.
		for (String ext : new String[] { "css", "css.gz", "js", "js.gz", "html", "html.gz" })
			write(dir, "iiziApp-build-remote-prod." + ext, "built\n");
		// Sections #CSS, #JS, #AMD and #Settings are separated by blank lines. Under #Settings,
		// lines alternate key and value, so 'theme' followed by 'dark' gives theme=dark.
		write(dir, "iiziApp-build-remote-prod.dat", "#CSS\ncss/a.css\n\n#JS\njs/a.js\njs/b.js\n\n#AMD\namd/m.js\n\n#Settings\ntheme\ndark\n");

		manager.compressHTMLFiles(dir, server, false);

		File built = new File(dir, "iiziApp-build-remote-prod.html");
		// Only iiziApp.html is expected to be redirected, although iiziVSViewer.html sits in the
		// same directory.
		assertEquals(Map.of(page, built), redirections);
		// With both flags false, the Config is expected to use the -build-remote-prod files
		// written above.
		HTMLSourceInfo.Config config = manager.getHTMLSourceInfo(page).getConfig(false, false);
		assertEquals(built, config.getCompressedHTML());
		assertEquals(List.of("css/a.css", "iiziApp-build-remote-prod.css"), config.cssList);
		assertEquals(List.of("js/a.js", "js/b.js", "iiziApp-build-remote-prod.js"), config.jsList);
		assertEquals(List.of("amd/m.js"), config.amdList);
		assertEquals(Map.of("theme", "dark"), config.settings);
	}

	@Test
	void redirectsIiziAppToATransformedPageWhereNoneIsBuilt() throws Exception {
		// No built files exist here. The expected copy keeps the DEVEL block, drops the PROD block
		// and the marker comments, and removes the skipcompress attribute.
		File page = write(dir, "iiziApp.html", """
			<!-- [TRANSFORM-DEVEL] -->
			<script src="js/a.js" skipcompress></script>
			<!-- [TRANSFORM-DEVEL] -->
			<!-- [TRANSFORM-PROD] -->
			<script src="iiziApp-build-remote-prod.js"></script>
			<!-- [TRANSFORM-PROD] -->
			""");
		write(dir, "iiziVSViewer.html", "<html></html>\n");

		manager.compressHTMLFiles(dir, server, false);

		assertEquals(List.of(page), List.copyOf(redirections.keySet()));
		assertEquals("<script src=\"js/a.js\"></script>", read(redirections.get(page)));
	}

	@Test
	void aBuiltSetMissingAFileThrows() throws Exception {
		File page = write(dir, "iiziVSViewer.html", "<html></html>\n");
		// Only the css, html and dat files are written, so the js files of the set are missing.
		for (String ext : new String[] { "css", "html", "dat" })
			write(dir, "iiziVSViewer-build-remote-prod." + ext, "built\n");

		assertThrows(IOException.class, () -> manager.getHTMLSourceInfo(page).getConfig(false, false));
	}

	@Test
	void aConfigFirstMadeWithoutPreparingIsPreparedWhenAsked() throws Exception {
		TestFiles.pages(dir, "iiziApp");
		// Resolves page-relative paths against dir.
		HTMLSourceInfo info = new HTMLSourceInfo(server, path -> new File(dir, path), new File(dir, "iiziApp.html"));
		// A Config is created first with a third flag set to false. The getConfig call that
		// follows is expected to return it prepared, with minified CSS and the built JS in its
		// list.
		info.getOrCreateConfig(false, false, false);

		HTMLSourceInfo.Config config = info.getConfig(false, false);

		// css/a.css is minified: the comment and extra spaces go, #ff0000 becomes #f00, and 0px
		// becomes 0.
		assertEquals(".app{color:#f00;margin:0}", read(config.getMinifiedCSS()).trim());
		assertEquals(List.of("iiziApp-build-remote-prod.js"), config.jsList);
	}
}
