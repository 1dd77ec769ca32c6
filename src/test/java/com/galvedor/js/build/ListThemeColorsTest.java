/*
 * Runs ListThemeColors on a theme directory holding variables.less, styles.less and theme.css. The
 * first test runs it in this JVM and captures what it prints; the second starts it as a separate
 * java process in the temporary directory. The summary is expected to count the colour variables,
 * list for each colour the classes that use it, and split the colour names into referenced and
 * unreferenced.
 */
package com.galvedor.js.build;

import static com.galvedor.js.build.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs lessc through stubs/\npm\lessc.cmd: APPDATA is set by the surefire configuration. */
public class ListThemeColorsTest {

	@TempDir
	File dir;

	@Test
	void summarizesTheClassesOfEachThemeColor() throws Exception {
		File theme = new File(dir, "themes/blue");
		// Seven variables are defined, and six hold colours: hex, rgb, rgba, a CSS name, and a
		// reference to another variable. @size is a length, which is why 6 colors are expected.
		write(theme, "variables.less", "// theme colours\n@main: #336699;\n@soft: rgb(10, 20, 30);\n@glass: rgba(1, 2, 3, 0.5);\n"
			+ "@named: red;\n@link: @main;\n@unused: #abcdef;\n@size: 12px;\n");
		write(theme, "styles.less", "@import \"variables.less\";\n/*\n * theme classes\n*/\n.button { color: @main; background: @soft; }\n"
			+ ".panel, .box { background: @soft; border-color: @main; }\n.link { color: @link; }\n.glass { background: @glass; }\n");
		write(theme, "theme.css", ".other { /* not a theme colour */\n  color: #123456;\n}\n");
		// the program takes arguments starting with '/' as options
		String relative = Path.of("").toAbsolutePath().relativize(theme.toPath()).toString();

		// main prints to System.out, which printed captures and returns.
		String summary = TestFiles.printed(() -> ListThemeColors.main(new String[] { relative }));

		assertTrue(summary.contains("--- THEME blue ---\n\nFound 6 colors.\n"), summary);
		// The comma-separated selector .panel, .box gives two lines, one per class, after .button.
		assertTrue(summary.contains("/* COLOR: \"main\" */\n.button,\n.panel,\n.box {\n  #336699\n}\n"), summary);
		assertTrue(summary.contains("/* COLOR: \"soft\" */\n.button,\n.panel,\n.box {\n  rgb(10, 20, 30)\n}\n"), summary);
		assertTrue(summary.contains("/* COLOR: \"glass\" */\n.glass {\n  rgba(1, 2, 3, 0.5)\n}\n"), summary);
		// The value of link is printed as written, @main, and not resolved to #336699.
		assertTrue(summary.contains("/* COLOR: \"link\" */\n.link {\n  @main\n}\n"), summary);
		// named and unused are defined, but no class uses them. Both lists are in alphabetical
		// order.
		assertTrue(summary.contains("Referenced color names:\n - glass\n - link\n - main\n - soft\n\nUnreferenced color names:\n - named\n - unused\n"), summary);
	}

	@Test
	void takesAThemeDirectoryOfTheWorkingDirectory() throws Exception {
		write(dir, "green/variables.less", "@main: #336699;\n");
		write(dir, "green/styles.less", "@import \"variables.less\";\n.button { color: @main; }\n");

		// A separate JVM with the same classpath can have dir as its working directory, so the
		// bare name green is resolved against it.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			ListThemeColors.class.getName(), "green").directory(dir).redirectErrorStream(true).start();
		String output = new String(program.getInputStream().readAllBytes());

		// Exit status 0 is expected, and the output serves as the failure message.
		assertEquals(0, program.waitFor(), output);
		assertTrue(output.contains("/* COLOR: \"main\" */\n.button {\n  #336699\n}\n"), output);
	}
}
