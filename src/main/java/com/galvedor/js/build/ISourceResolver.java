/*
 * Turns a source reference string from a page into a file.
 */
package com.galvedor.js.build;

import java.io.File;

public interface ISourceResolver {
    public File resolveSourcePath(String source);
}
