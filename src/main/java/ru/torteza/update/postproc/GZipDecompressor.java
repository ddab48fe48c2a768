/*
 * Decompresses one gzip file into a sibling file named without its last three characters, then
 * deletes the archive. Output goes through a buffer reused by calls on the same instance. Any read
 * or write failure is rethrown as an IOException naming the file, and deletion is attempted only
 * when decompression finished.
 */
package ru.torteza.update.postproc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class GZipDecompressor implements FileProcessor {

	private Logger log;
	private final byte[] buffer = new byte[5000];

	public GZipDecompressor(Logger log) {
		if (log == null) {
			throw new NullPointerException("Logger");
		}
		this.log = log;
	}

	@Override
	public void process(File f) throws IOException {
		FileInputStream fin = null;
		BufferedInputStream in = null;
		FileOutputStream out = null;
		GzipCompressorInputStream gzIn = null;
		try {
			String srcPath = f.getAbsolutePath();
			fin = new FileInputStream(srcPath);	
			in = new BufferedInputStream(fin);
			// For example "/app/data.tar.gz" becomes "/app/data.tar", replacing any existing file
			// of that name.
			String dstPath = srcPath.substring(0, srcPath.length() - ".gz".length());
			log.info("    " + f + "->" + dstPath);
			out = new FileOutputStream(dstPath);
			gzIn = new GzipCompressorInputStream(in);
			int n = 0;
			while (-1 != (n = gzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			log.info("        Uncompress successfully finished");
		} catch(IOException ex) {
			throw new IOException("An error occurred while uncompressing file: " + f, ex);
		} finally {
			IOUtils.closeQuietly(fin);
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(gzIn);
		}
		// A failed delete is only logged, not thrown.
		if (f.delete()) {
			log.info("        GZip archive successfully removed");
		} else {
			log.info("        An error occurred while removing the gzip archive");
		}
	}


}
