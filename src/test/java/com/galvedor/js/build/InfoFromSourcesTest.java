/*
 * Passes HTML text through InfoFromSources.getSources and checks what it adds to the lists of
 * scripts, AMD modules and stylesheets, and to the settings map read from SETTING comments. The
 * collections are instance fields, so each test method starts with empty ones because JUnit makes
 * a new instance per method. Repeated sources, and skipcompress inside an AMD block, are expected
 * to throw InternalError.
 */
package com.galvedor.js.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class InfoFromSourcesTest {

	final List<String> js = new ArrayList<>(), amd = new ArrayList<>(), css = new ArrayList<>();
	final Map<String, String> settings = new HashMap<>();

	void scan(String page) throws Exception {
		InfoFromSources.getInstance().getSources("page.html", new BufferedReader(new StringReader(page)), js, amd, css, settings);
	}

	@Test
	void listsSourcesAmdModulesAndSettings() throws Exception {
		scan("""
			<!-- [SETTING-theme = 'dark'] -->
			<link rel="stylesheet" href="a.css">
			<link rel="stylesheet" href="skip.css" skipcompress>
			<link rel="icon" href="favicon.ico">
			<script src="a.js"></script>
			<script src="skip.js" skipcompress></script>
			<!-- [SKIP-build-BEGIN] -->
			<script src="ignored.js"></script>
			<!-- [SKIP-build-END] -->
			<script type="text/javascript" src='b.js'></script>
			<!-- [TRANSFORM-AMD] -->
			<script src="amd/m.js"></script>
			<script src="amd/m.js"></script>
			<!-- [TRANSFORM-AMD] -->
			""");
		// skip.js carries skipcompress and ignored.js sits between SKIP-build-BEGIN and
		// SKIP-build-END, so both are left out. The single-quoted src of b.js is accepted.
		assertEquals(List.of("a.js", "b.js"), js);
		// The AMD module listed twice inside the TRANSFORM-AMD block appears once, whereas a plain
		// script listed twice throws.
		assertEquals(List.of("amd/m.js"), amd);
		// skip.css is left out for skipcompress, and the icon link is not a stylesheet.
		assertEquals(List.of("a.css"), css);
		// The quotes around the setting value are removed, so 'dark' gives dark.
		assertEquals(Map.of("theme", "dark"), settings);
	}

	@Test
	void sourceListedTwiceOrSkippedAmdThrows() {
		assertThrows(InternalError.class, () -> scan("<script src=\"a.js\"></script>\n<script src=\"a.js\"></script>\n"));
		assertThrows(InternalError.class, () -> scan("<link rel=\"stylesheet\" href=\"a.css\">\n<link rel=\"stylesheet\" href=\"a.css\">\n"));
		assertThrows(InternalError.class, () -> scan("<!-- [TRANSFORM-AMD] -->\n<script src=\"amd/m.js\" skipcompress></script>\n"));
		// skipcompress is rejected for an AMD script wherever the attribute sits in the tag.
		assertThrows(InternalError.class, () -> scan("<!-- [TRANSFORM-AMD] -->\n<script skipcompress src=\"amd/m.js\"></script>\n"));
	}
}
