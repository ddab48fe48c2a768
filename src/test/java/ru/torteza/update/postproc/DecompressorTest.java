/*
 * Checks that Decompressor.process unpacks archives in place under the app directory and leaves
 * the update directory alone. The test builds a tar.gz holding a directory entry, a 5-byte file
 * and a zero-length file, plus a bz2 file and a gz file under update/. It then expects the tar
 * contents next to the archive, the bz2 file decompressed to its name without the suffix, both
 * archives and any intermediate .tar removed, and the update/ file untouched.
 */
package ru.torteza.update.postproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecompressorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void unpacksArchivesOutsideExcludedDirs() throws IOException {
		File app = tmp.newFolder("app");
		File tarGz = new File(app, "lib/x/data.tar.gz");
		tarGz.getParentFile().mkdirs();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tarGz)))) {
			// A bare directory entry, whose trailing slash marks it as a directory.
			tar.putArchiveEntry(new TarArchiveEntry("pkg/"));
			tar.closeArchiveEntry();
			TarArchiveEntry entry = new TarArchiveEntry("pkg/a.txt");
			// A tar entry needs its size declared before its bytes are written, here the 5 bytes
			// of "hello".
			entry.setSize(5);
			tar.putArchiveEntry(entry);
			tar.write(bytes("hello"));
			tar.closeArchiveEntry();
			// Zero-length entry; the test expects it to become an empty file, not to be dropped.
			tar.putArchiveEntry(new TarArchiveEntry("pkg/empty.txt"));
			tar.closeArchiveEntry();
		}
		File bz2 = new File(app, "lib/y/readme.txt.bz2");
		bz2.getParentFile().mkdirs();
		try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(bz2))) {
			out.write(bytes("read me"));
		}
		// This file sits under app/update, which the test expects Decompressor to skip.
		File kept = new File(app, "update/lib/z.txt.gz");
		kept.getParentFile().mkdirs();
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(kept))) {
			out.write(bytes("stays"));
		}

		Decompressor.process(app, Logger.getLogger(DecompressorTest.class));

		assertEquals("hello", FileUtils.readFileToString(new File(app, "lib/x/pkg/a.txt"), StandardCharsets.UTF_8));
		assertTrue(new File(app, "lib/x/pkg/empty.txt").isFile());
		assertFalse(tarGz.exists());
		// No intermediate .tar may be left after the gzip and tar layers are unpacked.
		assertFalse(new File(app, "lib/x/data.tar").exists());
		assertEquals("read me", FileUtils.readFileToString(new File(app, "lib/y/readme.txt"), StandardCharsets.UTF_8));
		assertFalse(bz2.exists());
		assertTrue(kept.exists());
		assertFalse(new File(app, "update/lib/z.txt").exists());
	}
}
