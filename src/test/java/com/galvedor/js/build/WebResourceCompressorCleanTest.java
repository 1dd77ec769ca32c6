/*
 * Writes two pages and every built file that -create would produce, then runs -clean with
 * -serverOnly. No name containing -build- is expected to remain in the root, while the page and
 * its AMD module stay.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -clean in a JVM of its own: WebResourceCompressor keeps its root for the JVM. */
public class WebResourceCompressorCleanTest {

	@TempDir
	File root;

	@Test
	void cleanDeletesWhatCreateWrote() throws Exception {
		TestFiles.pages(root, "iiziApp", "iiziVSViewer");
		for (String prefix : new String[] { "iiziApp-build-local-prod", "iiziApp-build-remote-prod", "iiziVSViewer-build-remote-prod" })
			for (String ext : new String[] { ".css", ".css.gz", ".js", ".js.gz", ".html", ".html.gz", ".dat" })
				TestFiles.write(root, prefix + ext, "built\n");

		WebResourceCompressor.main(new String[] { "-clean", "-serverOnly", root.getPath() });

		try (var files = Files.list(root.toPath())) {
			// Files.list sees only the root's own entries, which is where every built file was
			// written.
			assertTrue(files.noneMatch(path -> path.getFileName().toString().contains("-build-")));
		}
		assertTrue(new File(root, "iiziApp.html").isFile());
		assertTrue(new File(root, "amd/iiziApp.js").isFile());
	}
}
