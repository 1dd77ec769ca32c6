package com.galvedor.js.build;

import static com.galvedor.js.build.TestFiles.gunzip;
import static com.galvedor.js.build.TestFiles.read;
import static com.galvedor.js.build.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WebResourceCompressorBuildTest {

	@TempDir
	File base;

	@Test
	void buildCompressesInPlaceCleansUpAndWritesRuntimeResources() throws Exception {
		File root = TestFiles.runtimeProjects(base);
		String[] pages = { "iiziApp", "iiziGoDesigner", "iiziGoDesignViewer", "iiziVSViewer" };
		TestFiles.pages(root, pages);
		// Expected to survive: a file in dojo/dj, one directly in iz, and files in iz
		// subdirectories.
		String[] keptFiles = { "dojo/dj/keep.js", "iz/cookies.min.js", "iz/css/dir.css", "iz/m/m.js" };
		for (String kept : keptFiles)
			write(root, kept, "var kept = 1;\n");
		// Expected to be removed: loose files directly in dojo and in iz, and the whole TESTING
		// directory.
		for (String dropped : new String[] { "dojo/drop.js", "iz/drop.js", "TESTING/test.html" })
			write(root, dropped, "var dropped = 1;\n");

		WebResourceCompressor.main(new String[] { "-build", root.getPath() });

		for (String page : pages) {
			// The AMD source is overwritten with its minified form, with 40 + 2 folded to 42.
			assertEquals("define([],function(){return{value:42}});", read(new File(root, "amd/" + page + ".js")).trim(), page);
			String html = read(new File(root, page + "-build-remote-prod.html"));
			// The page itself is replaced by its remote production build.
			assertEquals(html, read(new File(root, page + ".html")));
			assertEquals(html, gunzip(new File(root, page + ".html.gz")));
		}
		for (String kept : keptFiles)
			assertTrue(new File(root, kept).isFile(), kept);
		assertFalse(new File(root, "dojo/drop.js").exists());
		assertFalse(new File(root, "iz/drop.js").exists());
		assertFalse(new File(root, "TESTING").exists());
		assertTrue(new File(base, "com.galvedor.run/runtime-builder/resources/www.zip").isFile());
	}
}
