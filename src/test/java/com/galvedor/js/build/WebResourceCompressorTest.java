/*
 * Runs WebResourceCompressor -create -serverOnly on two pages and checks the built files: local
 * and remote production sets for iiziApp, and only the remote one for iiziVSViewer. Each .css, .js
 * and .html is expected to have a .gz holding the same text. The CSS and JS are minified, the HTML
 * keeps only its production tags, and the .dat lists what the page loads.
 */
package com.galvedor.js.build;

import static com.galvedor.js.build.TestFiles.gunzip;
import static com.galvedor.js.build.TestFiles.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WebResourceCompressorTest {

	@TempDir
	File root;

	/**
	 * iiziVSViewer gets no local production set, and the last assertion checks that its local HTML
	 * is absent.
	 */
	final List<String> written = List.of("iiziApp-build-local-prod", "iiziApp-build-remote-prod", "iiziVSViewer-build-remote-prod");

	@Test
	void createWritesMinifiedFilesAndListings() throws Exception {
		TestFiles.pages(root, "iiziApp", "iiziVSViewer");
		WebResourceCompressor.main(new String[] { "-create", "-serverOnly", root.getPath() });

		for (String prefix : written) {
			for (String ext : new String[] { ".css", ".js", ".html" }) {
				File file = new File(root, prefix + ext);
				assertEquals(read(file), gunzip(new File(root, prefix + ext + ".gz")), file.getName());
			}
			assertEquals(".app{color:#f00;margin:0}", read(new File(root, prefix + ".css")).trim());
			// a.js and b.js are joined and compiled together. greeting is inlined, so only
			// console.log("Hello, world") remains inside the wrapper.
			assertEquals("(function(a,b,c,d){console.log(\"Hello, world\")})(window,document,location,navigator);",
				read(new File(root, prefix + ".js")).trim());
		}
		// Whitespace runs collapse to single spaces, comments and %%DEVEL%% disappear, and only
		// the LOCAL-PROD tags remain.
		assertEquals("<!DOCTYPE html> <html> <head> <title>iiziApp</title> <link rel=\"stylesheet\" href=\"iiziApp-build-local-prod.css\"> "
			+ "<script src=\"iiziApp-build-local-prod.js\"></script> </head> <body> <div class=\"app\"> <span>iiziApp</span> </div> </body> </html>",
			read(new File(root, "iiziApp-build-local-prod.html")).trim());
		// The listing holds the built CSS and JS, the AMD module, and the page's SETTING as the
		// key line theme followed by the value line dark.
		assertEquals("#CSS\niiziVSViewer-build-remote-prod.css\n\n#JS\niiziVSViewer-build-remote-prod.js\n\n#AMD\namd/iiziVSViewer.js\n\n#Settings\ntheme\ndark\n",
			read(new File(root, "iiziVSViewer-build-remote-prod.dat")));
		assertFalse(new File(root, "iiziVSViewer-build-local-prod.html").exists());
	}
}
