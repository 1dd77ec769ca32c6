/*
 * Checks TransformHTMLSource.transform on one page that holds every TRANSFORM block, for all four
 * combinations of local and devel, with and without strip. It also checks that malformed or nested
 * markers throw ParseException. Each call writes page.html into the temporary directory afresh and
 * passes that File.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.text.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TransformHTMLSourceTest {

	@TempDir
	File dir;

	/**
	 * LOCAL and REMOTE are chosen by local, DEVEL and PROD by devel, and LOCAL-PROD and
	 * PROD-REMOTE need both flags. The page also holds an AMD block, a comment ending in --], and
	 * %%DEVEL%%.
	 */
	static final String PAGE = """
		<html>
		<!-- [TRANSFORM-LOCAL] -->
		local
		<!-- [TRANSFORM-LOCAL] -->
		<!-- [TRANSFORM-REMOTE] -->
		remote
		<!-- [TRANSFORM-REMOTE] -->
		<!-- [TRANSFORM-DEVEL] -->
		devel $dojo.root$/dojo.js
		<!-- [TRANSFORM-DEVEL] -->
		<!-- [TRANSFORM-PROD] -->
		prod $dojo.root$/dojo.js $jquery.file$
		<!-- [TRANSFORM-PROD] -->
		<!-- [TRANSFORM-LOCAL-PROD] -->
		local-prod
		<!-- [TRANSFORM-LOCAL-PROD] -->
		<!-- [TRANSFORM-PROD-REMOTE] -->
		prod-remote
		<!-- [TRANSFORM-PROD-REMOTE] -->
		<!-- [TRANSFORM-AMD] -->
		amd
		<!-- [TRANSFORM-AMD] -->
		<!-- note --]

		%%DEVEL%%page
		</html>""";

	String transform(String page, boolean local, boolean devel, boolean strip) throws Exception {
		return TransformHTMLSource.getInstance().transform(TestFiles.write(dir, "page.html", page), local, devel, strip);
	}

	@Test
	void keepsTheFragmentsOfEachContext() throws Exception {
		// Without strip, the AMD block keeps its marker lines in every context, and the comment
		// ending in --] comes out ending in -->.
		String amdAndComment = "<!-- [TRANSFORM-AMD] -->\namd\n<!-- [TRANSFORM-AMD] -->\n<!-- note -->\n\n";
		// With local and devel, the LOCAL and DEVEL text is kept without its markers, %%DEVEL%%
		// becomes "Development ", and $dojo.root$ is left as it is.
		assertEquals("<html>\nlocal\ndevel $dojo.root$/dojo.js\n" + amdAndComment + "Development page\n</html>",
			transform(PAGE, true, true, false));
		assertEquals("<html>\nremote\ndevel $dojo.root$/dojo.js\n" + amdAndComment + "Development page\n</html>",
			transform(PAGE, false, true, false));
		// In production the $...$ names gain the prefix release., LOCAL-PROD text is added, and
		// %%DEVEL%% disappears.
		assertEquals("<html>\nlocal\nprod $release.dojo.root$/dojo.js $release.jquery.file$\nlocal-prod\n" + amdAndComment + "page\n</html>",
			transform(PAGE, true, false, false));
		assertEquals("<html>\nremote\nprod $release.dojo.root$/dojo.js $release.jquery.file$\nprod-remote\n" + amdAndComment + "page\n</html>",
			transform(PAGE, false, false, false));
	}

	@Test
	void stripRemovesCommentsEmptyLinesAndAmd() throws Exception {
		// With strip, the AMD block, the note comment and the empty line all disappear.
		assertEquals("<html>\nremote\nprod $release.dojo.root$/dojo.js $release.jquery.file$\nprod-remote\npage\n</html>",
			transform(PAGE, false, false, true));
		// Comments are removed both inside a line and across lines, runs of spaces collapse, and
		// each line is trimmed. For example, " <p>a <!-- x -->b</p> " becomes "<p>a b</p>".
		assertEquals("<p>a b</p>\n<i>c</i>", transform("<!-- one\n two --> <p>a <!-- x -->b</p> <!-- y -->\n  <i>c</i>  ", true, true, true));
		// A line left empty once its comment is gone is dropped, and the final newline is not
		// kept.
		assertEquals("<p>a</p>\n<i>c</i>", transform("<p>a</p> <!-- one\n two -->\n<i>c</i>\n", true, true, true));
	}

	@Test
	void badTagsThrowParseException() {
		// A PROD marker opens while a DEVEL block is still open, and this is expected to fail
		// whichever block devel selects.
		String included = "<!-- [TRANSFORM-DEVEL] -->\n<!-- [TRANSFORM-PROD] -->\n<!-- [TRANSFORM-DEVEL] -->\n";
		assertThrows(ParseException.class, () -> transform(included, true, true, false));
		assertThrows(ParseException.class, () -> transform(included, true, false, false));
		// The marker lacks its closing ']'.
		assertThrows(ParseException.class, () -> transform("<!-- [TRANSFORM-DEVEL -->\n", true, true, false));
	}
}
