package com.galvedor.js.build;

import com.galvedor.IWebServerCompression;
import com.galvedor.Utilities;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class obtains all the information needed for publishing source as redistributable
 * 
 */
@SuppressWarnings("synthetic-access")
public class HTMLSourceInfo {
	
	/**
	 * Environment configuration to get details about source
	 */
	public class Config {
		
		/**
		 * Class constructor: obtains the data from disk or from the application.
		 * @param isLocal   True if localized configuration
		 * @param isDevel   True if development configuration
		 * @param prepare   True if all generated and processed files must be prepared (when publishing) 
		 * @throws IOException If an I/O error occurs
		 */
		private Config(boolean isLocal, boolean isDevel, boolean prepare) throws IOException {
			boolean                          prebuilt;
			String                           htmlSource = null;
			ArrayList<String> cssList = new ArrayList<>(), jsList = new ArrayList<>(), amdList = new ArrayList<>();
			Map<String, String>              settings = new HashMap<>();
			this.isLocal = isLocal;
			this.isDevel = isDevel;
			// For example, with buildPrefix "index-build-", a remote production configuration gets
			// the prefix "index-build-remote-prod.", and its CSS file is
			// "index-build-remote-prod.css".
			this.filePrefix = buildPrefix + (isLocal ? "local" : "remote") + "-" + (isDevel ? "dev" : "prod") + ".";
			cssFile = new File(directory, filePrefix + "css");
			cssGzipFile = new File(directory, filePrefix + "css.gz");
			jsFile = new File(directory, filePrefix + "js");
			jsGzipFile = new File(directory, filePrefix + "js.gz");
			htmlFile = new File(directory, filePrefix + "html");
			htmlGzipFile = new File(directory, filePrefix + "html.gz");
			listingFile = new File(directory, filePrefix + "dat");
			// Whether the configuration is prebuilt depends only on the HTML file. The other
			// generated files must then also exist, or construction fails.
			prebuilt = htmlFile.isFile();
			if (prebuilt) { // Prebuilt files present
				File missing;
				// Each assignment runs before its test, so missing holds the first absent file
				// when the message is built.
				if (!(missing = cssFile).isFile() || !(missing = jsFile).isFile() || !(missing = htmlFile).isFile() || !(missing = listingFile).isFile()) { // Inconsistencies
					throw new IOException("Inconsistencies in web resources: missing compressed/minified file " + missing.getAbsolutePath());
				}
				// GZip files are required only when preparing, because publishing serves them.
				if (prepare && ((missing = cssGzipFile) == null || !missing.isFile() ||
						(missing = jsGzipFile) == null || !missing.isFile() ||
						(missing = htmlGzipFile) == null || !missing.isFile())) { // Inconsistencies
					throw new IOException("Inconsistencies in web resources: missing compressed/minified/GZip file " + (missing != null ? missing.getAbsolutePath() : "Can't happen"));
				}
				if (prepare) {
					// The listing is read only when preparing. Without it, the lists hold just the
					// generated file names added below.
					readListing(cssList, jsList, amdList, settings);
				}
				// For a prebuilt configuration the generated bundle name is appended after any
				// names read from the listing.
				cssList.add(cssFile.getName());
				jsList.add(jsFile.getName());
			}
			else { // Not prebuilt files
				if (prepare) {
					try {
						String releaseRef;
						// The first pass uses the development form of the HTML, so every
						// individual CSS, JS and AMD source is listed. Timestamps and the resolved
						// compressor inputs come from this pass, not from the release form.
						releaseRef = TransformHTMLSource.getInstance().transform(sourceFile, isLocal, true, false);
						InfoFromSources.getInstance().getSources(sourceFile.getAbsolutePath(), new BufferedReader(new StringReader(releaseRef)), jsList, amdList, cssList, settings);
						// The resolved lists are taken before the production re-read, so the
						// compressors receive the individual sources and not the bundled names.
						this.resolvedCssList = resolvePaths(cssList);
						this.resolvedJsList = resolvePaths(jsList);
						// Store timestamps
						for (String path : cssList) {
							registerSource(cssTimestamps, path);
						}
						for (String path : jsList) {
							registerSource(jsTimestamps, path);
						}
						for (String path : amdList) {
							registerSource(amdTimestamps, path);
						}
						// Reprocess the HTML for the requested configuration
						releaseRef = TransformHTMLSource.getInstance().transform(sourceFile, isLocal, isDevel, true);
						// In production the CSS and JS lists are replaced by the references left
						// in the transformed HTML. The AMD list and the settings from the first
						// pass are kept, since null is passed for settings here.
						if (!isDevel) { // Re-read the CSS and JS lists from the transformed HTML; AMD list is kept
							ArrayList<String> releaseAmdList = new ArrayList<>();
							jsList = new ArrayList<>();
							cssList = new ArrayList<>();
							InfoFromSources.getInstance().getSources(sourceFile.getAbsolutePath(), new BufferedReader(new StringReader(releaseRef)), jsList, releaseAmdList, cssList, null);
						}
						// The source stays null when prebuilt or not preparing. getCompressedHTML
						// and publishFiles then throw.
						htmlSource = Compressor.compressHTML(releaseRef);
					}
					catch (ParseException pe) {
						throw new IOException("Failed processing file " + sourceFile.getAbsolutePath(), pe);
					}
				}
			}
			// The lists and settings are wrapped unmodifiable, so callers cannot alter what
			// publishFiles writes.
			this.source = htmlSource;
			this.cssList = Collections.unmodifiableList(cssList);
			this.jsList = Collections.unmodifiableList(jsList);
			this.amdList = Collections.unmodifiableList(amdList);
			this.settings = Collections.unmodifiableMap(settings);
			this.prebuilt = prebuilt;
		}
		
		/**
		 * Close and delete all temporary files 
		 */
		synchronized void releaseTempFiles() {
			File                             tempFile;
			FileInputStream                  stream;
			tempFile = minifiedCssOutput;
			minifiedCssOutput = null;
			stream = minifiedCssStream;
			minifiedCssStream = null;
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ioe) {}
			}
			if (tempFile != null && tempFile.isFile()) {
				// A file that cannot be deleted now, for example one still open, is deleted when
				// the JVM exits.
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
			tempFile = compressedJsOutput;
			compressedJsOutput = null;
			stream = compressedJsStream;
			compressedJsStream = null;
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ioe) {}
			}
			if (tempFile != null && tempFile.isFile()) {
				if (!tempFile.delete()) {
					tempFile.deleteOnExit();
				}
			}
			for (File file : jsCompressedByFile.values()) {
				if (file.isFile()) {
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
			if ((tempFile = compressedHtmlFile) != null) {
				if (tempFile.isFile()) {
					if (!tempFile.delete()) {
						tempFile.deleteOnExit();
					}
				}
			}
		}
		
		/**
		 * Resolve the names to the real file path names
		 * @param src   Source list (is not modified)
		 * @return Target list (ready to pass to invokeCSSCompressor or invokeJSCompressor)
		 */
		private List<String> resolvePaths(List<String> src) {
			ArrayList<String>                result;
			result = new ArrayList<>();
			for (String originalName : src) {
				// Only names containing '$' go through the resolver. Other names are passed to the
				// compressor unchanged.
				result.add(originalName.indexOf('$') < 0 ? originalName : HTMLSourceInfo.this.sourceResolver.resolveSourcePath(originalName).getPath());
			}
			return Collections.unmodifiableList(result);
		}
		
		/**
		 * Register source
		 * @param timestamps   Target timestamp map where to register the timestamp associated to a file path name
		 * @param path         File path name to register
		 * @throws IOException
		 */
		private void registerSource(HashMap<File, Long> timestamps, String path) throws IOException {
			File                             file;
			long                             timestamp;
			// The canonical file is the key, so two spellings of the same path are caught as a
			// duplicate.
			file = sourceResolver.resolveSourcePath(path).getCanonicalFile();
			timestamp = file.lastModified();
			// lastModified returns 0 for a missing file or on error, so a zero timestamp counts as
			// not found.
			if (file.exists() && timestamp > 0L) {
				if (timestamps.putIfAbsent(file, timestamp) != null) {
					throw new IOException("File " + file.getAbsolutePath() + " is added twice");
				}
			}
			else {
				throw new FileNotFoundException("File " + file.getAbsolutePath() + " is not found");
			}
		}
		/**
		 * Close the stream and delete the file
		 * @param stream   Stream to close
		 * @param file     Temporary file to delete
		 */
		@SuppressWarnings("resource")
		private void closeAndDelete(FileInputStream stream, File file) {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ioe) {}
			}
			if (file != null && file.isFile()) {
				if (!file.delete()) {
					file.deleteOnExit();
				}
			}
		}
		
		/**
		 * Recalculate and store the timestamps for each known source
		 * @param toRefresh   Target store
		 * @throws FileNotFoundException
		 */
		private void refreshTimestamps(HashMap<File, Long> toRefresh) throws FileNotFoundException {
			long                             timestamp;
			for (Map.Entry<File, Long> entry: toRefresh.entrySet()) {
				File file = entry.getKey();
				timestamp = file.lastModified();
				if (timestamp > 0L) {
					entry.setValue(timestamp);
				}
				else {
					throw new FileNotFoundException("File " + file.getAbsolutePath() + " not found anymore");
				}
			}
		}
		
		/**
		 * Check if the files checked among the ones given are modified
		 * @param toCheck   Target map to check for modifications
		 * @return True if any file was modified; false otherwise
		 * @throws FileNotFoundException
		 */
		private boolean isModified(HashMap<File, Long> toCheck) throws FileNotFoundException {
			long                             timestamp;
			for (Map.Entry<File, Long> entry: toCheck.entrySet()) {
				File file = entry.getKey();
				// On the first differing timestamp every entry is refreshed. The next call then
				// returns false until some file changes again.
				if ((timestamp = file.lastModified()) != entry.getValue()) {
					if (InfoFromSources.debug) {
						System.err.println("File " + file.getAbsolutePath() + " has been modified");
					}
					refreshTimestamps(toCheck);
					return true;
				}
			}
			return false;
		}
		
		/** 
		 * Source is modified if any of the source files is; could be used to check for updates after 
		 * run-time changes of the source are done 
		 * @return File where is stored the CSS minified source
		 * @throws IOException 
		 */
		public synchronized File getMinifiedCSS() throws IOException {
			if (this.prebuilt) {
				return this.cssFile;
			}
			if (this.isDevel) {
				throw new IOException("Configuration is Development and will not produce minified CSS");
			}
			boolean                          modified;
			File                             oldMinifiedCssOutput = null; // Old release files
			FileInputStream                  oldMinifiedCssStream = null;
			modified = isModified(this.cssTimestamps);
			if (modified) {
				oldMinifiedCssOutput = minifiedCssOutput; // Keep old output files
				oldMinifiedCssStream = minifiedCssStream;
			}
			// The previous output is held in locals and removed only after the new file exists and
			// the redirection points to it. Requests never get redirected to a deleted file.
			if (minifiedCssOutput == null || modified) { // Release is needed
				minifiedCssOutput = Compressor.getInstance(directory).invokeCSSCompressor(sourceFile, this.resolvedCssList);
				minifiedCssStream = new FileInputStream(minifiedCssOutput); // Keeps the minified CSS file open
				iWebServer.addFileRedirection(this.cssFile.getName(), minifiedCssOutput);
			}
			closeAndDelete(oldMinifiedCssStream, oldMinifiedCssOutput);
			return minifiedCssOutput;
		}
		
		/** 
		 * Source is modified if any of the source files is; could be used to check for updates after 
		 * run-time changes of the source are done 
		 * @return File where is stored the JavaScript compressed source
		 * @throws IOException 
		 */
		public synchronized File getCompressedJS() throws IOException {
			if (this.prebuilt) {
				return this.jsFile;
			}
			if (this.isDevel) {
				throw new IOException("Configuration is Development and will not produce compressed JS");
			}
			boolean                          modified;
			File                             oldCompressedJsOutput = null; // Old release files
			FileInputStream                  oldCompressedJsStream = null;
			File                             compressedFile;
			HashSet<File>                    toDelete;
			modified = isModified(this.jsTimestamps);
			if (modified) {
				oldCompressedJsOutput = compressedJsOutput; // Keep old output files
				oldCompressedJsStream = compressedJsStream;
			}
			if (compressedJsOutput == null || modified) {
				ArrayList<String> fixedResolvedJsList = new ArrayList<>(resolvedJsList); 			
				// The following sources are left out of compression
				fixedResolvedJsList.remove("iz/dojoenv.js");
				fixedResolvedJsList.remove("common/dojo.js");
				// Release is needed
				compressedJsOutput = Compressor.getInstance(directory).invokeJSCompressor(sourceFile, fixedResolvedJsList, Compressor.Level.SIMPLE);
				iWebServer.addFileRedirection(this.jsFile.getName(), compressedJsOutput);
			}
			// Check for modifications in AMD source files
			toDelete = new HashSet<>(this.jsCompressedByFile.values()); // This is what we can delete
			for (Map.Entry<File, Long> entry: this.amdTimestamps.entrySet()) {
				long                         newTimestamp;
				File                         amdFileName = entry.getKey();
				boolean                      invalidate;
				// A module is recompiled when its timestamp differs or its compressed output is
				// missing. On the first call the map is empty, so every AMD source is compiled.
				invalidate = (newTimestamp = amdFileName.lastModified()) != entry.getValue();
				if (!invalidate) {
					if ((compressedFile = this.jsCompressedByFile.get(amdFileName)) != null && compressedFile.isFile()) {
						toDelete.remove(compressedFile);
					}
					else {
						invalidate = true;
					}
				}
				if (invalidate) { // Must recompile
					ArrayList<String>            list = new ArrayList<>();
					list.add(amdFileName.getAbsolutePath());
					compressedFile = Compressor.getInstance(directory).invokeJSCompressor(amdFileName, list, Compressor.Level.SIMPLE);
					// Add resulting file
					entry.setValue(newTimestamp);
					this.jsCompressedByFile.put(amdFileName, compressedFile);
					iWebServer.addFileRedirection(amdFileName, compressedFile);
				}
			}
			// Delete unnecessary compressed files
			for (File removeFile: toDelete) {
				if (removeFile.isFile()) {
					if (!removeFile.delete()) {
						removeFile.deleteOnExit();
					}
				}
			}
			closeAndDelete(oldCompressedJsStream, oldCompressedJsOutput);
			return compressedJsOutput;
		}
		
		/**
		 * Get HTML file compressed; on first call the compressed source is written to a temporary file
		 * @return HTML file compressed
		 * @throws IOException
		 */
		public synchronized File getCompressedHTML() throws IOException {
			String                           fileName;
			File                             target = null;
			if (this.prebuilt) {
				return this.htmlFile;
			}
			if (this.isDevel) {
				throw new IOException("Configuration is Development and will not produce compressed HTML");
			}
			if (source == null) {
				throw new IOException("HTML source is null");
			}
			// The HTML is written to a temporary file only once, because source is final and never
			// changes for this configuration.
			if (compressedHtmlFile == null) {
				fileName = htmlFile.getName();
				target = File.createTempFile("iiziCompress", fileName);
				try (FileWriter targetWriter = new FileWriter(target)) {
					targetWriter.write(source);
					targetWriter.close();
					compressedHtmlFile = target;
					// Clearing target after success means the finally block deletes the file only
					// when writing or registration failed.
					target = null;
					iWebServer.addFileRedirection(fileName, compressedHtmlFile);
				}
				finally {
					closeAndDelete(null, target);
				}
			}
			return compressedHtmlFile;
		}
		
		/**
		 * Utility method that build and copies minified files to server files
		 * @param verbose   If true, information about processing will be done
		 * @throws IOException 
		 */
		void publishFiles(boolean verbose) throws IOException {
			File                             targetFile, srcFile, pathFile;
			if (verbose) {
				System.out.println(" - Minifying CSS");
			}
			srcFile = getMinifiedCSS();
			targetFile = cssFile;
			// pathFile follows whichever path is being converted, so the error names the path that
			// failed.
			pathFile = srcFile;
			try {
				Path srcPath = srcFile.toPath();
				pathFile = targetFile;
				Files.copy(srcPath, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING); // Copy objects
			}
			catch (InvalidPathException ipe) {
				throw new IOException("Invalid path \"" + pathFile.getPath() + "\"", ipe);	
			}
			if (verbose) {
				System.out.println(" - Creating CSS Gzip");
			}
			// The GZip file is made from the copied target, so it matches the published file.
			Utilities.createOrUpdateGzip(targetFile);
			if (verbose) {
				System.out.println(" - Compressing JS");
			}
			srcFile = getCompressedJS();
			targetFile = jsFile;
			pathFile = srcFile;
			try {
				Path srcPath = srcFile.toPath();
				pathFile = targetFile;
				Files.copy(srcPath, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING); // Copy objects
			}
			catch (InvalidPathException ipe) {
				throw new IOException("Invalid path \"" + pathFile.getPath() + "\"", ipe);	
			}
			if (verbose) {
				System.out.println(" - Creating JS Gzip");
			}
			Utilities.createOrUpdateGzip(targetFile);
			if (verbose) {
				System.out.println(" - Compressed HTML");
			}
			String content;
			targetFile = htmlFile;
			content = source;
			if (content != null) {
				try (PrintWriter writer = new PrintWriter(targetFile)) {
					writer.println(content);
				}
			}
			else {
				throw new IOException("HTML source is null: " + targetFile);
			}
			if (verbose) {
				System.out.println(" - Creating HTML Gzip");
			}
			Utilities.createOrUpdateGzip(targetFile);
			if (verbose) {
				System.out.println(" - Writing AMD and settings information");
			}
			// This layout must stay in step with readListing. Each section is a header, one name
			// per line, then a blank line. Settings are name and value on alternate lines, so
			// neither may contain a line break, and a name must not be empty.
			try (PrintWriter writer = new PrintWriter(listingFile)) {
				writer.println("#CSS");
				for (String cssFile: cssList) {
					writer.println(cssFile);
				}
				writer.println();
				writer.println("#JS");
				for (String jsFile: jsList) {
					writer.println(jsFile);
				}
				writer.println();
				writer.println("#AMD");
				for (String amdFile: amdList) {
					writer.println(amdFile);
				}
				writer.println();
				writer.println("#Settings");
				for (Map.Entry<String, String> setting: settings.entrySet()) {
					writer.println(setting.getKey());
					writer.println(setting.getValue());
				}
			}
		}
		
		/**
		 * Overwrites the original HTML source (and its Gzip version) with the remote production version
		 * @param verbose   If true, information about processing will be done
		 * @throws IOException
		 */
		void replaceOriginalHtml(boolean verbose) throws IOException {
			// Only remote production overwrites the source HTML. Overwriting changes its time and
			// length, so the next getOrCreateConfig call discards all cached configurations.
			if (this.isDevel || this.isLocal) { // Not allowed for development or local configurations
				return;
			}
			File                             targetFile;
			targetFile = sourceFile;
			if (verbose) {
				System.out.println(" - Replacing original HTML with remote production version in " + targetFile);
			}
			Files.copy(htmlFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The GZip copy is placed beside the canonical source path with ".gz" appended.
			targetFile = new File(sourceFile.getCanonicalPath() + ".gz");
			if (verbose) {
				System.out.println(" - Adding Gzip HTML file " + targetFile);
			}
			Files.copy(htmlGzipFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		
		/**
		 * Read the listing file of prebuilt resources
		 * @param cssList    Target CSS list
		 * @param jsList     Target JS list
		 * @param amdList    Target AMD list
		 * @param settings   Target settings map
		 * @throws IOException If the file cannot be read or has an invalid format
		 */
		private void readListing(List<String> cssList, List<String> jsList, List<String> amdList, Map<String, String> settings) throws IOException {
			String                           line;
			try (BufferedReader reader = new BufferedReader(new FileReader(listingFile))) {
				// Every section header must be present, and each list must end with a blank line.
				// Reaching end of file inside a list is a format error.
				line = reader.readLine();
				if (line == null) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " no CSS's found");
				}
				if (!line.trim().equals("#CSS")) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " (#CSS not found)");
				}
				while (true) {
					line = reader.readLine();
					if (line == null) {
						throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " no CSS's found");
					}
					line = line.trim();
					if (line.isEmpty()) {
						break;
					}
					// A name listed twice in one section is rejected rather than merged.
					if (cssList.contains(line)) {
						throw new IOException("CSS " + line + " is defined twice in " + listingFile);
					}
					cssList.add(line);
				}
				line = reader.readLine();
				if (line == null) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " no JS's found");
				}
				if (!line.trim().equals("#JS")) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " (#JS not found)");
				}
				while (true) {
					line = reader.readLine();
					if (line == null) {
						throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " no JS's found");
					}
					line = line.trim();
					if (line.isEmpty()) {
						break;
					}
					if (jsList.contains(line)) {
						throw new IOException("JavaScript source " + line + " is defined twice in " + listingFile);
					}
					jsList.add(line);
				}
				line = reader.readLine();
				if (line == null) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " no AMD's found");
				}
				if (!line.trim().equals("#AMD")) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " (#AMD not found)");
				}
				while (true) {
					line = reader.readLine();
					if (line == null) {
						throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " no AMD's found");
					}
					line = line.trim();
					if (line.isEmpty()) {
						break;
					}
					if (amdList.contains(line)) {
						throw new IOException("JavaScript AMD source " + line + " is defined twice in " + listingFile);
					}
					amdList.add(line);
				}
				if (!reader.readLine().trim().equals("#Settings")) {
					throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " (#Settings not found)");
				}
				while (true) {
					String                   name, value, oldValue;
					name = reader.readLine();
					// Settings end at end of file or at the first empty name line.
					if (name == null || name.isEmpty()) {
						break;
					}
					value = reader.readLine();
					if (value == null) {
						throw new EOFException("Invalid file format in " + sourceFile.getAbsolutePath() + " (missing value setting)");
					}
					// put returns the earlier value, so any repeated setting name is detected.
					oldValue = settings.put(name, value);
					if (oldValue != null) {
						throw new IOException("Setting " + name + " = \"" + value + "\" is defined twice (old = \"" + oldValue + "\") in " + listingFile);
					}
				}
			}
		}
		
		/**
		 * Delete the generated files of this configuration
		 * @param verbose   If true, information about processing will be done
		 * @throws IOException
		 */
		void deleteGeneratedFiles(boolean verbose) throws IOException {
			deleteFiles(cssFile, cssGzipFile, "Minified CSS", verbose);
			deleteFiles(jsFile, jsGzipFile, "Compressed JS", verbose);
			deleteFiles(htmlFile, htmlGzipFile, "Compressed HTML", verbose);
			deleteFiles(cssFile, cssGzipFile, "Minified CSS", verbose);
			deleteFiles(listingFile, null, "Files listing and settings", verbose);
		}
		
		/**
		 * Delete a generated file and its Gzip version
		 * @param file          File to delete
		 * @param gzipFile      Gzip file to delete (may be null)
		 * @param description   Description used in the messages
		 * @param verbose       If true, information about processing will be done
		 * @throws IOException
		 */
		private void deleteFiles(File file, File gzipFile, String description, boolean verbose) throws IOException {
			boolean                          deleted;
			// A failed deletion is only reported. The remaining files are still processed, and
			// nothing is thrown.
			if (file.exists()) {
				deleted = file.delete();
				if (verbose) {
					System.out.println(" - " + description + ": delete --> " + file + " --> OK = " + deleted);
				}
				if (!deleted) {
					System.err.println("Failed deleting file " + file.getCanonicalPath());
				}
			}
			if (gzipFile != null && gzipFile.exists()) {
				deleted = gzipFile.delete();
				if (verbose) {
					System.out.println(" - " + description + ": delete --> " + gzipFile + " --> OK = " + deleted);
				}
				if (!deleted) {
					System.err.println("Failed deleting file " + gzipFile.getCanonicalPath());
				}
			}
		}
		
		/** Is local configuration */
		public final boolean                 isLocal;
		/** Is development configuration */
		public final boolean                 isDevel;
		/** Compressed HTML source, if is not prebuilt */
		public final String                  source;
		/** Processed CSS source file list */
		public final List<String>            cssList;
		/** Processed JS source file list */
		public final List<String>            jsList;
		/** AMD sources */
		public final List<String>            amdList;
		/** Settings names and values */
		public final Map<String, String>     settings;
		/** For the resolved source names for CSS compress */
		private List<String>                 resolvedCssList;
		/** For the resolved source names for JS compress */
		private List<String>                 resolvedJsList;
		
		/** Timestamps mapping for processed CSS source files */
		private final HashMap<File, Long>    cssTimestamps = new HashMap<>();
		/** Timestamps mapping for processed JS source files */
		private final HashMap<File, Long>    jsTimestamps = new HashMap<>();
		/** AMD source timestamps */
		private final HashMap<File, Long>    amdTimestamps = new HashMap<>();
		
		/** Output for reduced styles file */
		private File                         minifiedCssOutput;
		/** Stream for minified CSS file */
		private FileInputStream              minifiedCssStream;
		/** Output for compressed JS file */
		private File                         compressedJsOutput;
		/** Compressed files by file */
		private final HashMap<File, File>    jsCompressedByFile = new HashMap<>();
		/** Stream for compressed JS file */
		private FileInputStream              compressedJsStream;
		/** Temporary file for compressed HTML */
		private File                         compressedHtmlFile;
		/** True for prebuilt files */
		final boolean                        prebuilt;
		/** File prefix */
		final String                         filePrefix;
		/** Generated CSS file */
		private File                         cssFile;
		/** Generated CSS for Gzip file */
		private File                         cssGzipFile;
		/** Generated JS file */
		private File                         jsFile;
		/** Generated JS for Gzip file */
		private File                         jsGzipFile;
		/** Generated HTML file */
		private File                         htmlFile;
		/** Generated HTML for Gzip file */
		private File                         htmlGzipFile;
		/** Listing with processed files */
		private File                         listingFile;
	}
	
	/**
	 * Allocate and initialize a new instance of HTMLSourceInfo
	 * @param iWebServer       Associate web configuration
	 * @param sourceResolver   Resolver for source paths
	 * @param htmlSourceFile   Source HTML file to generate compressed/minified source for production
	 * @throws FileNotFoundException If the file does not exist
	 */
	HTMLSourceInfo(IWebServerCompression iWebServer, ISourceResolver sourceResolver, File htmlSourceFile) throws FileNotFoundException {
		// The generated files are placed in the same directory as the source HTML and named from
		// its base name.
		if (!htmlSourceFile.isFile()) {
			throw new FileNotFoundException("File " + htmlSourceFile.getAbsolutePath() + " is not found");
		}
		this.iWebServer = iWebServer;
		this.sourceResolver = sourceResolver;
		this.sourceFile = htmlSourceFile;
		this.directory = htmlSourceFile.getParentFile();
		this.buildPrefix = Compressor.nameBeforeDot(htmlSourceFile) + "-build-";
	}
	
	/**
	 * This method will return build resources for specified configuration or will create them (if is not a prebuilt application)
	 * @param isLocal     True if for local installation
	 * @param isDevel     True if development configuration
	 * @return Configuration for specified environment
	 * @throws IOException 
	 */
	public Config getConfig(boolean isLocal, boolean isDevel) throws IOException {
		return this.getOrCreateConfig(isLocal, isDevel, true);
	}
	
	/**
	 * This method will return build resources for specified configuration or can create them, if is not a prebuilt application
	 * @param isLocal     True if for local installation
	 * @param isDevel     True if development configuration
	 * @param prepare     True if all generated and processed must be prepared for publishing
	 * @return Configuration for specified environment
	 * @throws IOException 
	 */
	synchronized Config getOrCreateConfig(boolean isLocal, boolean isDevel, boolean prepare) throws IOException {
		Config                               config;
		long                                 lastModified = this.sourceFile.lastModified();
		// A zero time means the source is missing or unreadable. This is checked before it is
		// compared with the cached time.
		if (lastModified <= 0L) {
			throw new FileNotFoundException("File " + this.sourceFile.getAbsolutePath() + " is not found");
		}
		long                                 length = this.sourceFile.length();
		// A change in either the modification time or the length of the source HTML drops every
		// cached configuration. Their temporary files are released first, because nothing else
		// holds them once the array is cleared.
		if (this.cachedLastModified != lastModified || length != this.cachedLength) { // Source changed
			this.cachedLastModified = lastModified;
			this.cachedLength = length;
			if (this.configs != null) {
				for (Config cfg: this.configs) {
					if (cfg != null) {
						cfg.releaseTempFiles();
					}
				}
				this.configs = null;
			}
		}
		if (this.configs == null) {
			this.configs = new Config[4];
		}
		// Slot index from the two flags: local dev = 0, remote dev = 1, local prod = 2, remote
		// prod = 3. For example, isLocal false and isDevel false give 1 | 2 = 3. The array of 4
		// covers every combination, so each one is built at most once per source version.
		int offset = 0;
		offset |= isLocal ? 0 : 1;
		offset |= isDevel ? 0 : 2;
		config = this.configs[offset];
		if (config == null) {
			config = new Config(isLocal, isDevel, prepare);
			// An unprepared configuration is built again on every call, so a later prepared
			// request for the same slot still runs the full preparation.
			if (prepare) // an unprepared configuration is not kept: it has no lists to publish
				this.configs[offset] = config;
		}
		// Building the CSS and JS here makes the first publish or redirection pay the compression
		// cost at creation time rather than on first use. Prebuilt and development configurations
		// skip it because their getters return early or throw.
		if (prepare && !config.prebuilt && !isDevel) { // Pre-allocate resources for publishing
			config.getMinifiedCSS();
			config.getCompressedJS();
		}
		return config;
	}
	
	/**
	 * Check if the configuration is already compressed
	 * @param isLocal True if for local installation
	 * @return True if the configuration is available
	 */
	public boolean isCompressedConfigPresent(boolean isLocal) {
		// Only the production files, without GZip, are checked here. This matches the files whose
		// presence makes a configuration prebuilt.
		String prefix = this.buildPrefix + (isLocal ? "local" : "remote") + "-prod.";
		File cssFile = new File(this.directory, prefix + "css");
		File jsFile = new File(this.directory, prefix + "js");
		File htmlFile = new File(this.directory, prefix + "html");
		File listingFile = new File(this.directory, prefix + "dat");
		return cssFile.isFile() && jsFile.isFile() && htmlFile.isFile() && listingFile.isFile();
	}
	
	/** Associated web-server */
	private final IWebServerCompression  iWebServer;
	/** Associated source resolver */
	private final ISourceResolver        sourceResolver;
	/** Build prefix */
	private final String                 buildPrefix;
	/** Source file */
	private final File                   sourceFile;
	/** Directory where the file resides */
	private final File                   directory;
	/** The last modified associated */
	private long                         cachedLastModified;
	/** The last length associated */
	private long                         cachedLength;
	/** Configs made available */
	private Config[]                     configs;
}
