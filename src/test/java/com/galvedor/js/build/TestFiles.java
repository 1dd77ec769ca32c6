/*
 * Helpers shared by the build tests: writing and reading files, gunzipping, capturing what a
 * program prints, and laying out the two fixtures the builders read. pages writes the shared CSS
 * and JS and, for each name, a page with SETTING, TRANSFORM-DEVEL, LOCAL-PROD, REMOTE-PROD and AMD
 * blocks. runtimeProjects writes the iiziRun project tree and returns the root that the builders
 * take as their argument. Tests can combine the two, as the build test does by calling
 * runtimeProjects and then pages on the root it returns.
 */
package com.galvedor.js.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/** Test pages and files, written as the programs read them. */
public class TestFiles {

	/** Writes a file, creating its directories. */
	public static File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		// Lets nested paths such as js/one.js be written in one call. The result is ignored, so an
		// existing directory does no harm.
		file.getParentFile().mkdirs();
		// Writes UTF-8 and replaces any existing file.
		Files.writeString(file.toPath(), text);
		return file;
	}

	public static String read(File file) throws IOException {
		// Reads as UTF-8, matching write.
		return Files.readString(file.toPath());
	}

	public static String gunzip(File file) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			// Decodes as UTF-8, so the result compares directly with read of the plain file beside
			// it.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs a program's main and returns what it printed. */
	public static String printed(Runnable program) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, and the same UTF-8 charset is used to decode the buffer below.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			program.run();
		} finally {
			// Restored in finally, so a program that throws still gives System.out back to later
			// tests.
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** Writes the shared sources and, for each name, the page NAME.html that lists them and the AMD module amd/NAME.js. */
	public static void pages(File root, String... names) throws IOException {
		// The spaces, the comment, #ff0000 and 0px make minification visible; the tests expect
		// .app{color:#f00;margin:0}.
		write(root, "css/a.css", "/* main style */\n.app   {  color : #ff0000 ;  margin : 0px ; }\n");
		write(root, "js/a.js", "// first script\nfunction greeting(name) {\n  var message = \"Hello, \" + name;\n  return message;\n}\n");
		// b.js calls greeting from a.js, so compressing both together can inline the call down to
		// console.log("Hello, world").
		write(root, "js/b.js", "/* second script */\nvar answer = greeting(\"world\");\nconsole.log(answer);\n");
		for (String name : names) {
			// 40 + 2 lets a test check constant folding, since the built module is expected to
			// hold return{value:42}.
			write(root, "amd/" + name + ".js", "// AMD module\ndefine([], function () {\n  var value = 40 + 2;\n  return { value: value };\n});\n");
			// String.replace substitutes every NAME, in file names, the title and the body alike.
			// In the body, %%DEVEL%% stands before the name.
			write(root, name + ".html", """
				<!DOCTYPE html>
				<html>
				<head>
				  <title>NAME</title>
				  <!-- [SETTING-theme="dark"] -->
				  <!-- [TRANSFORM-DEVEL] -->
				  <link rel="stylesheet" href="css/a.css">
				  <script src="js/a.js"></script>
				  <script src="js/b.js"></script>
				  <!-- [TRANSFORM-DEVEL] -->
				  <!-- [TRANSFORM-LOCAL-PROD] -->
				  <link rel="stylesheet" href="NAME-build-local-prod.css">
				  <script src="NAME-build-local-prod.js"></script>
				  <!-- [TRANSFORM-LOCAL-PROD] -->
				  <!-- [TRANSFORM-REMOTE-PROD] -->
				  <link rel="stylesheet" href="NAME-build-remote-prod.css">
				  <script src="NAME-build-remote-prod.js"></script>
				  <!-- [TRANSFORM-REMOTE-PROD] -->
				  <!-- [TRANSFORM-AMD] -->
				  <script src="amd/NAME.js"></script>
				  <!-- [TRANSFORM-AMD] -->
				</head>
				<body>
				  <div class="app">   <span>%%DEVEL%%NAME</span>   </div>
				</body>
				</html>
				""".replace("NAME", name));
		}
	}

	/**
	 * Writes a root BASE/tmp/js/root and, in BASE, the iiziRun projects that RuntimeBuilderCompressor
	 * reads and its resources directory, holding a stale www-js/stale.js.
	 * @return the root.
	 */
	public static File runtimeProjects(File base) throws IOException {
		// Creates the directories the builder walks, including icons and www subdirectories that
		// receive no files.
		for (String dir : new String[] { "tmp/js/root", "iiziRunDevel/icons", "iiziRunDevel/www/js", "iiziRunDevel/www/images",
				"iiziRunDevel/www/jsc", "iiziRunDevel/www/jsr", "iiziRun_Custom/icons", "iiziRun_CustomizedTemplate/icons" })
			new File(base, dir).mkdirs();
		write(base, "iiziRunDevel/www/common/c.js", "// common\nvar common = 1 + 1;\n");
		write(base, "iiziRunDevel/www/css/s.css", ".devel  { color : #ffffff ; }\n");
		write(base, "iiziRunDevel/www/D/dojo/dojo.js", "var dojo=1;\n");
		write(base, "iiziRunDevel/www/jquery/jq.min.js", "var jq=1;\n");
		write(base, "iiziRun_Custom/www/index.html", "<html> <body>  custom  </body> </html>\n");
		write(base, "iiziRun_Custom/www/js/main.js", "// custom main\nvar main = 'custom' + 1;\n");
		write(base, "iiziRun_CustomizedTemplate/www/index.html", "<html> <body>  customized  </body> </html>\n");
		write(base, "iiziRun_CustomizedTemplate/www/js/main.js", "// customized main\nvar main = 'customized' + 2;\n");
		write(base, "iiziRun_CustomizedTemplate/www/js/msg.js", "var msg = 'hello';\n");
		write(base, "iiziRun_CustomizedTemplate/www/js/util.js", "// util\nfunction util(a) { return a + 1; }\n");
		write(base, "iiziRun_CustomizedTemplate/scripts/compress.sh", "echo compress\n");
		// A leftover in the output directory, which RuntimeBuilderCompressorTest expects to be
		// removed.
		write(base, "com.galvedor.run/runtime-builder/resources/www-js/stale.js", "stale\n");
		// Only this path is passed to the builders, yet the tests find their output under base,
		// three levels up.
		return new File(base, "tmp/js/root");
	}
}
