/*
 * Decompresses one bzip2 file into a sibling file whose name drops the last four characters, then
 * deletes the archive. The logger is fixed at construction, and the buffer is reused by every call
 * on the same instance. Any read or write failure is rethrown as an IOException naming the file,
 * and deletion is attempted only after decompression completed.
 */
package ru.torteza.update.postproc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class BZipDecompressor implements FileProcessor {

	private Logger log;
	private final byte[] buffer = new byte[5000];
	
	public BZipDecompressor(Logger log) {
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
		BZip2CompressorInputStream bzIn = null;
		try {
			String srcPath = f.getAbsolutePath();
			fin = new FileInputStream(srcPath);	
			in = new BufferedInputStream(fin);
			// The suffix length is cut without checking the name, so "data.tar.bz2" yields
			// "data.tar", and an existing file of that name is overwritten.
			String dstPath = srcPath.substring(0, srcPath.length() - ".bz2".length());
			log.info("    " + f + "->" + dstPath);
			out = new FileOutputStream(dstPath);
			bzIn = new BZip2CompressorInputStream(in);
		    int n = 0;
		    while (-1 != (n = bzIn.read(buffer))) {
		    	out.write(buffer, 0, n);
		    }
		    log.info("        Uncompress successfully finished");
		} catch(IOException ex) {
			throw new IOException("An error occurred while uncompressing file: " + f, ex);
		} finally {
			IOUtils.closeQuietly(fin);
		    IOUtils.closeQuietly(in);
		    IOUtils.closeQuietly(out);
		    IOUtils.closeQuietly(bzIn);
		}
		// A failed delete is only logged, so the caller cannot tell it from success.
		if (f.delete()) {
			log.info("        BZip archive successfully removed");
		} else {
			log.info("        An error occurred while removing the bzip archive");
		}
	}

}
