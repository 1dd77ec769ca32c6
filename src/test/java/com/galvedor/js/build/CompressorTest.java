package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CompressorTest {

	@TempDir
	File dir;

	@Test
	void javaScriptThatDoesNotParseThrows() throws Exception {
		File source = TestFiles.write(dir, "bad.js", "function broken( {\n");
		Compressor compressor = Compressor.getInstance(dir);
		assertThrows(IOException.class, () -> compressor.invokeJSCompressor(source, new File(dir, "out.js"), Compressor.Level.SIMPLE));
	}
}
