/*
 * Reads removal rules, one per line, from a rules file and deletes the named files under the
 * application directory, and for "rmu" also under the update directory. serve parses each line and
 * passes the path and option to deleteFile, which deletes one file or filters its parent
 * directory. The single-file deleteFile does the actual removal. The returned flag is false when
 * any removal under the application directory failed.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

/**
 * Software updates maintenance helper.
 * Applies the file removal rules read from a rules file.
 */
public class Maintenance {
	
	public static final String ACTION_REMOVE = "rm";
	public static final String ACTION_REMOVE_UPDATE = "rmu";
	public static final String ACTION_MOVE = "mv";
	
	public boolean serve(final File appDir, final File updateDir, final File rulesFile, final Logger log) {
		if (appDir == null) {
			throw new NullPointerException("appDir");
		}
		if (updateDir == null) {
			throw new NullPointerException("updateDir");
		}
		if (log == null) {
			throw new NullPointerException("log");
		}
		// Stays true when the rules file is empty or unreadable, and for skipped or unknown rules.
		boolean success = true;
		log.info("Start software maintenance");
		try {
			List<String> lines = FileUtils.readLines(rulesFile);
			if (!lines.isEmpty()) {
				for (String line : lines) {
					log.info("Process rule: " + line);
					String[] rule = line.trim().replaceAll(" {2,}", " ").split(" ");
					if (rule.length != 2 && rule.length != 3) {
						log.info("Rule not correct");
						continue;
					}
					String cmd = rule[0];
					String option = rule.length == 2 ? "" : rule[1];
					String file = rule.length == 2 ? rule[1] : rule[2];
					// Rules whose path contains "../" are skipped instead of being resolved
					// outside the base directories.
					if (file.contains("../")) {
						log.info("Wrong path");
						continue;
					}
					switch(cmd) {
					case ACTION_REMOVE:
						success &= deleteFile(new File(appDir, file), option, log);
						break;
					case ACTION_REMOVE_UPDATE:
						success &= deleteFile(new File(appDir, file), option, log);
						// The result for the update directory is not added to the success flag.
						deleteFile(new File(updateDir, file), option, log);
						break;
					default:
						log.error("Unknown action: " + rule[0] + ", skip");
					}
				}
			} else {
				log.info("Noting to do");
			}
		} catch(IOException ex) {
			log.info("Maintenance rules not found");
		}
		return success;
	}
	
	/**
	 * With no option, the exact file is deleted. Otherwise the file name is a pattern matched
	 * against entries of its parent directory only, without recursion. Wildcards are
	 * case-insensitive. An unknown option, a wrong regex or a missing parent directory returns false.
	 */
	private static boolean deleteFile(final File file, final String option, final Logger log) {
		if (option == null || option.isEmpty()) {
			return deleteFile(file, log);
		}
		final File dir = file.getParentFile();
		final String tpl = file.getName();
		if (dir.isDirectory()) {
			switch(option) {
			case "wildcard":
				return deleteFilesFilter(dir, new WildcardFileFilter(tpl, IOCase.INSENSITIVE), log);
			case "regex":
				try {
					return deleteFilesFilter(dir, new RegexFileFilter(tpl), log);
				} catch(PatternSyntaxException ex) {
					log.info("Wrong pattern: " + tpl);
					return false;
				}
			default:
				log.info("Compatible options: wildcard, regex");
			}
		} else {
			log.info("Wrong directory: " + dir.getAbsolutePath());
		}
		return false;
	}
	
	private static boolean deleteFilesFilter(final File dir, final FileFilter filter, final Logger log) {
		boolean success = true;
		// No matches leaves the result true; each match goes to the single-file delete.
		for (final File f : dir.listFiles(filter)) {
			success &= deleteFile(f, log);
		}
		return success;
	}
	
	/**
	 * Returns true when the file is gone or never existed. When delete fails, the file is
	 * truncated to zero bytes, scheduled for deletion at JVM exit, and false is returned.
	 */
	private static boolean deleteFile(final File file, final Logger log) {
		log.debug("    Try to remove file: " + file.getAbsolutePath());
		if (file.exists()) {
			if (!file.delete()) {
				// Problem with delete: reset content
				log.error("Error on delete file, reset file & set flag 'delete on exit'");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
				} catch(FileNotFoundException e) {
					
				} finally {
					IOUtils.closeQuietly(fos);
				}
				file.deleteOnExit();
				return false;
			} else {
				log.debug("    File deleted");
			}
		} else {
			log.debug("    File not exist: " + file.getAbsolutePath());
		}
		return true;
	}

}
