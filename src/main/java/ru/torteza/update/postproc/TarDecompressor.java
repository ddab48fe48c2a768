/*
 * Extracts a tar archive into the directory that holds it, then deletes the archive. Each entry
 * path is resolved by entryFile, which rejects paths leaving that directory. Directory entries are
 * created with mkdirs, and file entries are copied through a buffer reused across calls. Any I/O
 * error, including a rejected entry, aborts the whole archive, is rethrown with the file name, and
 * leaves the archive in place.
 */
package ru.torteza.update.postproc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TarDecompressor implements FileProcessor {

	private final Logger log;
	private final byte[] buffer = new byte[5000];

	public TarDecompressor(Logger log) {
		this.log = Objects.requireNonNull(log, "Logger is null");
	}

	@Override
	public void process(File f) throws IOException {
		log.info("    " + f);
		String srcPath = f.getParent();
		FileInputStream fin = null;
		BufferedInputStream in = null;
		TarArchiveInputStream tarIn = null;
		try {
			fin = new FileInputStream(f);
			in = new BufferedInputStream(fin);
			tarIn = new TarArchiveInputStream(in);
			TarArchiveEntry tae;
			while((tae = tarIn.getNextTarEntry()) != null) {
				log.info("        ->" + tae.getName() + ", size=" + tae.getSize());
				if (tae.isDirectory()) {
					File dir = entryFile(srcPath, tae.getName());
					dir.mkdirs();
				} else {
					File nf = entryFile(srcPath, tae.getName());
					FileOutputStream out = null;
					try {
						// Parent directories are not created here. They must already exist, for
						// example from an earlier directory entry.
						out = new FileOutputStream(nf);
						int n = 0;
						// The archive stream returns -1 at the end of the current entry, so only
						// that entry's bytes are copied.
						while (-1 != (n = tarIn.read(buffer))) {
							out.write(buffer, 0, n);
						}
					} finally {
						IOUtils.closeQuietly(out);
					}
				}
			}
			log.info("        Uncompress successfully finished");
		} catch(IOException ex) {
			throw new IOException("An error occurred while uncompressing file: " + f, ex);
		} finally {
			IOUtils.closeQuietly(fin);
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(tarIn);
		}
		if (f.delete()) {
			log.info("        Tar archive successfully removed");
		} else {
			log.info("        An error occurred while removing the tar archive");
		}
	}

	private static File entryFile(String parent, String name) throws IOException {
		// Canonical paths resolve "..", so with parent "/app" the name "../etc/x" gives "/etc/x",
		// which lacks the "/app/" prefix and is rejected.
		String basePath = new File(parent == null ? "" : parent).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		File target = new File(parent, name);
		String targetPath = target.getCanonicalPath();
		// Equality with the base lets an entry name the directory itself.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return target;
	}


}
