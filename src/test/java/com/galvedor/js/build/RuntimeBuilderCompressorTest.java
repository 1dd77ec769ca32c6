/*
 * Runs RuntimeBuilderCompressor.main on the iiziRun projects that TestFiles.runtimeProjects lays
 * out, then reads back what it wrote under com.galvedor.run/runtime-builder/resources. Two helpers
 * open a zip: one lists its file entries in sorted order, and the other returns the trimmed text
 * of one entry.
 */
package com.galvedor.js.build;

import static com.galvedor.js.build.TestFiles.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RuntimeBuilderCompressorTest {

	@TempDir
	File base;

	static List<String> files(File zip) throws Exception {
		try (ZipFile zipFile = new ZipFile(zip)) {
			// Directory entries are dropped and the names sorted, so the assertions do not depend
			// on the order of entries in the zip.
			return Collections.list(zipFile.entries()).stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName).sorted().toList();
		}
	}

	static String entry(File zip, String name) throws Exception {
		try (ZipFile zipFile = new ZipFile(zip)) {
			return new String(zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes()).trim();
		}
	}

	@Test
	void writesZipsAndCompressedFilesIntoResources() throws Exception {
		File root = TestFiles.runtimeProjects(base);
		RuntimeBuilderCompressor.main(new String[] { root.getPath() });

		File resources = new File(base, "com.galvedor.run/runtime-builder/resources");
		File www = new File(resources, "www.zip");
		assertEquals(List.of("www/common/c.js", "www/css/s.css", "www/jquery/jq.min.js", "www/js/util.js"), files(www));
		// c.js is minified with 1 + 1 folded to 2, and s.css with #ffffff shortened to #fff.
		assertEquals("var common=2;", entry(www, "www/common/c.js"));
		assertEquals(".devel{color:#fff}", entry(www, "www/css/s.css"));
		assertEquals("var jq=1;", entry(www, "www/jquery/jq.min.js"));
		assertEquals("function util(a){return a+1};", entry(www, "www/js/util.js"));
		assertEquals(List.of("scripts/compress.sh"), files(new File(resources, "scripts.zip")));
		assertEquals(List.of("D/dojo/dojo.js"), files(new File(resources, "dojo.zip")));

		// The stale.js written beforehand is expected to be gone. msg.js is copied unminified,
		// with msg-customized.js beside it.
		assertEquals(List.of("msg-customized.js", "msg.js"), List.of(new File(resources, "www-js").list()).stream().sorted().toList());
		assertEquals("var msg = 'hello';\n", read(new File(resources, "www-js/msg.js")));
		// Runs of spaces in each index.html collapse to one. Each main.js is minified with its
		// concatenation folded, so 'custom' + 1 gives "custom1".
		assertEquals("<html> <body> custom </body> </html>", read(new File(resources, "custom-index.html")));
		assertEquals("<html> <body> customized </body> </html>", read(new File(resources, "customized-index.html")));
		assertEquals("var main=\"custom1\";", read(new File(resources, "custom-main.js")).trim());
		assertEquals("var main=\"customized2\";", read(new File(resources, "customized-main.js")).trim());
	}
}
