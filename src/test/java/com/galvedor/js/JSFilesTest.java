/*
 * Checks how JSFiles finds the Dojo root through an index file in the root, finds the jQuery file
 * through a system property, and replaces marked spans in a page. Both tests use one static
 * temporary root, and the second test calls getRoot again on that same root.
 */
package com.galvedor.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.js.build.TestFiles;

/** JSFiles keeps its root for the JVM: one root for all cases. */
public class JSFilesTest {

	/**
	 * Static, so JUnit creates one directory for the whole class instead of one per test method.
	 */
	@TempDir
	static File root;

	static File write(String name, String text) throws Exception {
		return TestFiles.write(root, name, text);
	}

	@Test
	void locatesFilesThroughIndexFilesOrSystemProperties() throws Exception {
		assertEquals(root.getCanonicalFile(), JSFiles.getRoot(root));
		File dojo = new File(root, "dojo");
		dojo.mkdir();
		// The index file holds lines starting with ';' and then the directory name, and
		// getDojoRoot is expected to resolve 'dojo' against the root.
		write(JSFiles.DOJO_ROOT, "; the Dojo root\n;\ndojo\n");
		File jquery = write("jquery.js", "var jq;");
		System.setProperty(JSFiles.JQUERY_FILE, jquery.getPath());

		assertEquals(dojo, JSFiles.getDojoRoot());
		assertEquals(jquery, JSFiles.getJQueryFile());
		// Neither a file nor a property exists for the release name, so getFile is expected to
		// fail with InternalError.
		assertThrows(InternalError.class, () -> JSFiles.getFile("release." + JSFiles.DOJO_ROOT));
	}

	@Test
	void replacesEachMarkedSpan() throws Exception {
		JSFiles.getRoot(root);
		write("page.html", "<title><!--T-->old<!--T--></title><!--T-->again<!--T-->[<!--S-->x<!--S-->]");

		// Each pair of equal markers is one span, markers included: both <!--T--> spans become New
		// and the <!--S--> span becomes empty, giving <title>New</title>New[].
		assertEquals("<title>New</title>New[]", JSFiles.getReplacementsFile("page.html", "<!--T-->", "New", "<!--S-->", ""));
	}
}
