package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;

/**
 * Processes one file found under the application directory.
 */
public interface FileProcessor {

	void process(File f) throws IOException;
}
