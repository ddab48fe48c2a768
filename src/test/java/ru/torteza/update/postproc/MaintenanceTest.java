/*
 * Runs a rules file through Maintenance.serve and checks which files it removes. Good rules delete
 * by path, by path in both the app and update directories (rmu), by case-insensitive wildcard
 * (a.LOG matches *.log) and by regex (t1.dat goes, tx.dat stays). Rules with extra words, paths
 * leaving the app directory, and unknown verbs are expected to be ignored without making serve
 * return false. Removing a non-empty directory is expected to return false.
 */
package ru.torteza.update.postproc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaintenanceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Logger log = Logger.getLogger(MaintenanceTest.class);

	private File touch(File dir, String name) throws IOException {
		File f = new File(dir, name);
		FileUtils.touch(f);
		return f;
	}

	@Test
	public void appliesRulesAndSkipsBadOnes() throws IOException {
		File app = tmp.newFolder("app");
		File update = new File(app, "update");
		File old = touch(app, "old.txt");
		File stale = touch(app, "lib/stale.jar");
		// The same relative path staged under update/, which the rmu rule is expected to remove as
		// well.
		File staleUpdate = touch(update, "lib/stale.jar");
		File log1 = touch(app, "logs/a.LOG");
		File keep = touch(app, "logs/keep.txt");
		File t1 = touch(app, "tmp/t1.dat");
		File tx = touch(app, "tmp/tx.dat");
		File outside = touch(tmp.getRoot(), "outside.txt");
		File rules = new File(tmp.getRoot(), "rules.txt");
		FileUtils.writeLines(rules, Arrays.asList("rm old.txt", "rmu  lib/stale.jar", "rm wildcard logs/*.log",
				"rm regex tmp/t\\d+\\.dat", "rm too many parts", "rm ../outside.txt", "mv old.txt"));

		assertTrue(new Maintenance().serve(app, update, rules, log));

		for (File f : new File[] {old, stale, staleUpdate, log1, t1}) {
			assertFalse(f.getPath(), f.exists());
		}
		for (File f : new File[] {keep, tx, outside}) {
			assertTrue(f.getPath(), f.exists());
		}

		// The logs directory still holds keep.txt, so the test expects this deletion to fail.
		FileUtils.writeLines(rules, Arrays.asList("rm logs"));
		assertFalse(new Maintenance().serve(app, update, rules, log));
	}
}
