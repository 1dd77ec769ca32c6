/*
 * Exercises Compressor at the SIMPLE level through two calls: one compresses a source file into a
 * given output file, and the other takes a page and a list of sources and returns the compressed
 * file. The expected texts show constant folding, where 1 + 1 gives 2, and a wrapper function that
 * appears once several sources are joined.
 */
package com.galvedor.js.build;

import static com.galvedor.js.build.TestFiles.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CompressorTest {

	@TempDir
	File dir;

	@Test
	void javaScriptThatDoesNotParseThrows() throws Exception {
		File source = TestFiles.write(dir, "bad.js", "function broken( {\n");
		Compressor compressor = Compressor.getInstance(dir);
		// The missing ')' is a syntax error, and the test expects it to surface as an IOException.
		assertThrows(IOException.class, () -> compressor.invokeJSCompressor(source, new File(dir, "out.js"), Compressor.Level.SIMPLE));
	}

	@Test
	void sourcesAreRelativeToTheFilesDirectoryUnlessAbsolute() throws Exception {
		File page = TestFiles.write(dir, "page.html", "<html></html>\n");
		TestFiles.write(dir, "js/one.js", "var one = 1 + 1;\nconsole.log(one);\n");
		File other = TestFiles.write(dir, "lib/other.js", "console.log(2 * 3);\n");
		Compressor compressor = Compressor.getInstance(dir);

		// js/one.js is relative, so it resolves against the page's directory; a single source
		// comes out unwrapped.
		assertEquals("var one=2;console.log(one);", read(compressor.invokeJSCompressor(page, List.of("js/one.js"), Compressor.Level.SIMPLE)).trim());
		// other.getPath() is absolute, so it is used as is. With two sources the output is one
		// function whose four parameters receive window, document, location and navigator, and the
		// variable of one.js is inlined to console.log(2).
		assertEquals("(function(a,b,c,d){console.log(2);console.log(6)})(window,document,location,navigator);",
			read(compressor.invokeJSCompressor(page, List.of("js/one.js", other.getPath()), Compressor.Level.SIMPLE)).trim());
	}
}
