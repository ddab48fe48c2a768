/*
 * Runs two searches under the application directory, skipping directories named gui, jre, update
 * or log. First it decompresses every .gz and .bz2 file in place, then it extracts every .tar
 * file. Because the passes run in that order, "app/data.tar.gz" becomes "app/data.tar" in the
 * first pass and is extracted into "app" in the second. Failures are logged and never thrown, so
 * one bad archive or a failed search does not stop the remaining work.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class Decompressor {

	private Decompressor() {}

	/**
	 * Decompresses gz, bz2 and tar archives found under the application directory
	 * @param appDir application directory
	 * @param log log4j logger for process logging
	 */
	public static void process(final File appDir, final Logger log) {
		log.info("Start decompress files");
		
		final IOFileFilter arcFilter = FileFilterUtils.makeFileOnly(FileFilterUtils.or(
				FileFilterUtils.suffixFileFilter(".gz"),
				FileFilterUtils.suffixFileFilter(".bz2")
				));
		
		final IOFileFilter tarFilter = FileFilterUtils.makeFileOnly(FileFilterUtils.suffixFileFilter(".tar"));
		
		// directories excluded from the search
		final IOFileFilter df = FileFilterUtils.notFileFilter(
				FileFilterUtils.makeDirectoryOnly(
						FileFilterUtils.or(
								FileFilterUtils.nameFileFilter("gui"),
								FileFilterUtils.nameFileFilter("jre"),
								FileFilterUtils.nameFileFilter("update"),
								FileFilterUtils.nameFileFilter("log") // log dirs
						))
				);
		
		log.info("Search 'gz' and 'bz2' files");
		SearchTypesWalker stw = new SearchTypesWalker(df, arcFilter);
		try {
			List<File> files = stw.getFiles(appDir);
			if (files != null && !files.isEmpty()) {
				final GZipDecompressor gzd = new GZipDecompressor(log);
				final BZipDecompressor bzd = new BZipDecompressor(log);
				for (final File f : files) {
					try {
						// The search returns only these two suffixes, and this check picks the
						// matching processor for each file.
						if (f.getAbsolutePath().endsWith(".gz")) {
							gzd.process(f);
						} else if (f.getAbsolutePath().endsWith(".bz2")) {
							bzd.process(f);
						}
					} catch(Exception ex) {
						log.error("Error while decompressing: " + ex.getMessage());
					}
				}
			} else {
				log.info("Nothing todo");
			}
		} catch (IOException ex) {
			log.error("Error while serching: " + ex.getMessage());
		}

		log.info("Search 'tar' files");
		// The tar search runs after the first pass so that tar files produced by it are found.
		stw = new SearchTypesWalker(df, tarFilter);
		try {
			List<File> files = stw.getFiles(appDir);
			if (files != null && !files.isEmpty()) {
				final TarDecompressor td = new TarDecompressor(log);
				for (final File f : files) {
					try {
						td.process(f);
					} catch(Exception ex) {
						log.error("Error while decompressing: " + ex.getMessage());
					}
				}
			}
		} catch (IOException ex) {
			log.error("Error while serching: " + ex.getMessage());
		}

	}



}
