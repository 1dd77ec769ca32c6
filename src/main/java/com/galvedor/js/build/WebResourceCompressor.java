package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;
import com.galvedor.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  Main class of the web resource compressor.
 */
public class WebResourceCompressor {

	/**
	 * The same HTML name can appear twice, once with isLocal true and once with it false.
	 */
	static private class BuildTarget {
		final String name;
		final boolean isLocal;

		BuildTarget(String name, boolean isLocal) {
			this.name = name;
			this.isLocal = isLocal;
		}
	}

	//  List of HTML files to build and compress
	private static final BuildTarget[] targets = {
		new BuildTarget("iiziApp", true), new BuildTarget("iiziApp", false),
		new BuildTarget("iiziGoDesigner", false), new BuildTarget("iiziGoDesignViewer", true), new BuildTarget("iiziGoDesignViewer", false),
		new BuildTarget("iiziVSViewer", false)
	};

	//  List of HTML files to build and compress for Server Only
	private static final BuildTarget[] serverOnlyTargets = {
		new BuildTarget("iiziApp", true), new BuildTarget("iiziApp", false), new BuildTarget("iiziVSViewer", false)
	};

	//	Directories from which files not listed in keptPaths are deleted after a build,
	//	together with directories left empty.
	private static final String cleanupDirs[] = { "dojo", "iz", "TESTING" };

	//	Files and directories that are kept within the cleaned up directories
	private static final String keptPaths[] = { "dojo/dj", "common", "iz/cookies.min.js", "iz/dojoenv.min.js", "iz/css/dir.css", "iz/css/externalBrowserPages.css",
		"iz/css/iiziCommonMsg.css", "iz/m" };

	private static boolean verbose = false;

	private static File rootDir;

	//	Files redirected by the current compressHtml call (HTMLSourcesManager keeps the first IWebServerCompression)
	private static final LinkedHashMap<File, File> redirections = new LinkedHashMap<File, File>();

	public static void main(String[] args) {
        int rc = runCommandLine(args);
        // Only a failure exits explicitly, with 1 for an exception, 2 for a bad root directory and
        // 9 for usage or missing cryptography.
        if (rc != 0) System.exit(rc);
	}

	private static int runCommandLine(String[] args) {
		//	Parse command line arguments
		boolean serverOnly = false;
		// When several mode switches are given, the last one wins.
		int mode = -1;						//	-1 => none, 0=> build, 1=> create, 2=> clean
		for (String arg : args) {
			if (arg.startsWith("-")) {
				//	Switches
				switch (arg.substring(1).toLowerCase()) {
				case "serveronly":
					serverOnly = true;
					break;
				case "create":
					mode = 1;
					break;
				case "build":
					mode = 0;
					break;
				case "clean":
					mode = 2;
					break;
				case "verbose":
					verbose = true;
					InfoFromSources.debug = true;
					break;
				default:
					return printUsage();
				}
			} else if (rootDir != null) {
				//	Extra root directory? (error)
				return printUsage();
				
			} else {
				try {
					rootDir = new File(arg).getCanonicalFile();
					if (!rootDir.isDirectory())
						throw new FileNotFoundException();
				} catch (IOException iex) {
					// Both a canonicalization failure and a path that is not a directory land
					// here, since FileNotFoundException is an IOException.
					System.err.println("Root directory " + rootDir + " is not a directory");
					return 2;
				}
			}
		}
		// A mode and exactly one root directory are required; a second root directory is rejected
		// earlier.
		if (mode < 0 || rootDir == null)
			return printUsage();

		//	Ensure Java Unlimited Cryptography policy is installed
		if (!SystemConfig.HAS_UNLIMITED_CRYPTO) {
			System.err.println("Java Unlimited Cryptography is missing or cannot be configured!\n" + "iiziServer does not function if the Java Unlimited JCE Policy is not installed\n"
				+ "in JRE/JDK lib/security directory.\n \n" + "Please download it from the Oracle Java site\n" + "and install it before continuing.\n \n"
				+ "iiziServer cannot start.\n ");
			return 9;
		}

		//	Compress the web resources
		List<HTMLSourceInfo.Config> configs = new ArrayList<HTMLSourceInfo.Config>();
		BuildTarget compressionTargets[] = serverOnly ? serverOnlyTargets : targets;
		try {
			boolean build = mode == 0;
			if (build || mode == 1) {
				for (BuildTarget tf : compressionTargets) {
					configs.add(compressHtml(tf.name, build, tf.isLocal));
				}

			} else {
				//	Delete files produced by build compression process
				HTMLSourcesManager sm = HTMLSourcesManager.getInstance(null, null);
				for (BuildTarget tf : compressionTargets) {
					File f = new File(rootDir, tf.name + ".html");
					if (verbose)
						System.out.println("Cleaning up for HTML source --> " + f.getCanonicalPath());
					sm.getHTMLSourceInfo(f).getOrCreateConfig(tf.isLocal, false, false).deleteGeneratedFiles(verbose);
				}
			}
			
			// HTML replacement waits until every target is compressed, because several targets
			// read the same HTML file.
			if (build) {
				for (HTMLSourceInfo.Config config : configs) {
					config.replaceOriginalHtml(verbose);
				}
				// Development files are removed only after the HTML has been replaced.
				cleanupDevFiles();
			}
			if (verbose) {
				System.out.println("\nDone.\n");
			}
			
			// RuntimeBuilderCompressor runs last, on the already cleaned up root directory.
			if (build) {
				RuntimeBuilderCompressor.verbose = verbose;
				RuntimeBuilderCompressor.main(new String[] { rootDir.getPath() });
			}
            return 0;
		
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
            return 1;
		}
	}

	private static int printUsage() {
		System.err.println("WebResourceCompressor: syntax: WebResourceCompressor [-build] [-create] [-clean] [-serverOnly]");
		return 9;
	}

    private static final HashMap<String, File> fileCache = new HashMap<>();
    
    /**
     *  Obtain a file given by a system property, e.g.
     *  -Dmy-file=c:/my/file
     *  
     *  If the property is not set, a file with that name in the root directory is read instead.
     *  Its first line not starting with ';' holds the name of the file or directory, either as a
     *  full path or relative to the root directory.
     *  Results are cached.
     *  
     *  @param f    A property variable name and path
     *  @return     File reference (can be directory)
     */
    public static synchronized File getFile(String f) {
        File fld = fileCache.get(f);
        if (fld == null) {
            String p = System.getProperty(f);
            if (p != null) {
                fld = new File(p);
                if (!fld.exists()) 
                    throw new InternalError("\"" + f + "\" system property is not set to an existing file or directory");
            } else {
                File fil = new File(rootDir, f);
    			try (BufferedReader reader = new BufferedReader(new FileReader(fil))) {
    			    String l;
    			    while (true) {
    			        l = reader.readLine();
    			        if (l == null) {
    	                    throw new InternalError("\"" + f + "\" file does not contain a file or directory name");
    			        }
    			        // Lines starting with ';' are skipped as comments.
    			        if (!l.startsWith(";")) break; 
    			    }
                    // A leading '/' counts as absolute even where File.isAbsolute disagrees. Other
                    // names are taken relative to the root directory.
                    fld = l.startsWith("/") || new File(l).isAbsolute() ? new File(l) : new File(rootDir, l);
                    if (!fld.exists()) 
                        throw new InternalError("\"" + f + "\" file specified the file or directory \"" + l + 
                            "\" that does not exist for root \"" + rootDir.getAbsolutePath() + "\"");
    			
    			} catch (Throwable t) {
    			    String m = "Failure reading \"" + fil.getAbsolutePath() + "\"";
    			    throw new InternalError(m, t);
    			}
            }
            // The cache is keyed by the name, whether the value came from a system property or
            // from the file.
            fileCache.put(f, fld);
        }
        return fld;
    }

	private static HTMLSourceInfo.Config compressHtml(final String htmlFileNoExt, boolean replaceSources, boolean isLocal) throws IOException {

		try {
			ISourceResolver resolver = new ISourceResolver() {

				@Override
				public File resolveSourcePath(String sourcePath) {
					//	Intercept $property$ in the path name and build file name
					if (!sourcePath.isEmpty() && sourcePath.charAt(0) == '$') {
						// For "$lib$/a/b.js", n is "lib" and the result is "a/b.js" within the
						// file given for "lib". Without a closing '$' the path resolves against
						// the root directory.
						int l = sourcePath.indexOf('$', 1);
						if (l > 0) {
							//	Look for known property variable
							String n = sourcePath.substring(1, l);
							File d = fileCache.get(n);
							// getFile throws an InternalError instead of returning null for a name
							// it cannot resolve.
							if (d == null) d = getFile(n);
							if (d != null) {
								
								//	Resolve source file within property file or directory
								String lv = sourcePath.substring(l+1);
								if (lv.startsWith("/")) {
								    lv = lv.substring(1);
								}
								// A bare "$lib$" resolves to the property's file or directory
								// itself.
								return lv.isEmpty() ? d : new File(d, lv);
							}
						}
					}

					//	Default resolution, relative to the root directory
					return new File(rootDir, sourcePath);
				}
			};

			// The map is static and shared, so it is cleared to make the copy loop below handle
			// only this target's redirections.
			redirections.clear();

			IWebServerCompression compression = new IWebServerCompression() {

				// URL based redirections are ignored; only file to file redirections are recorded.
				@SuppressWarnings("unused")
				@Override
				public void addFileRedirection(String origURLPath, File cloneResource) {
				}

				@Override
				public void addFileRedirection(File origFile, File cloneFile) {
					redirections.put(origFile, cloneFile);
				}
			};

			File f = new File(rootDir, htmlFileNoExt + ".html");
			if (verbose)
				System.out.println("Compressing from HTML source --> " + f.getCanonicalPath());
			HTMLSourcesManager sourceManager = HTMLSourcesManager.getInstance(compression, resolver);
			HTMLSourceInfo.Config config = sourceManager.getHTMLSourceInfo(f).getConfig(isLocal, false);
			config.publishFiles(verbose);

			if (replaceSources) {
				//	Copy the redirected files over the original files
				for (Map.Entry<File, File> redir : redirections.entrySet()) {
					if (verbose)
						System.out.println("Compressed AMD JS -->" + redir.getKey().getCanonicalPath() + " --> " + redir.getValue().getCanonicalPath());
					// This overwrites the original source with its compressed clone, so it only
					// runs for a build and after publishFiles.
					Files.copy(redir.getValue().toPath(), redir.getKey().toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return config;

		} catch (InvalidPathException ex) {
			throw new IOException("Invalid path", ex);
		}

	}

	private static void cleanupDevFiles() throws IOException, InvalidPathException {
		//	Cleanup development files that are not required in production
		if (verbose) System.out.println("\nCleaning up compressed development files that are not longer needed:");

		//	"Kept" files
		HashSet<File> kepts = new HashSet<File>();
		for (String kpth : keptPaths) {
			File fl = new File(rootDir, kpth).getCanonicalFile();
			kepts.add(fl);
		}
		for (String d : cleanupDirs) {
			File dir = new File(rootDir, d);
			if (dir.isDirectory()) {
				deleteUnusedFiles(dir.getCanonicalFile(), kepts);
			}
		}
	}

	private static void deleteUnusedFiles(File dir, HashSet<File> kepts) throws IOException, InvalidPathException {

		// A kept directory is skipped as a whole, including everything below it.
		if (kepts.contains(dir)) {
			if (verbose) System.out.println(" - keeping directory " + dir);
			return;
		}
		File list[] = dir.listFiles();
		if (list == null) throw new IOException("Failed reading directory " + dir);

		int deleted = 0;
		int kept = 0;
		for (File f : list) {
			// Paths are canonical so they match the canonical entries in kepts.
			f = f.getCanonicalFile();
			// Entries that are neither a directory nor a regular file are left untouched.
			if (f.isDirectory()) {
				deleteUnusedFiles(f, kepts);

			} else if (f.isFile()) {

				if (kepts.contains(f)) {
					kept++;
				} else {
					deleted++;
					Files.delete(f.toPath());
				}
			}
		}

		//	Delete empty directories
		list = dir.listFiles();
		if (list == null) throw new IOException("Failed reading directory " + dir);
		if (list.length == 0) {
			Files.delete(dir.toPath());
            if (verbose) System.out.println(" - deleted directory " + dir + " total " + deleted + " files deleted");
		} else {
            if (verbose) System.out.println(" - directory " + dir + " total " + deleted + " files deleted, " + kept + " files kept, remains " + list.length + " files and directories");
		}
	}
}
