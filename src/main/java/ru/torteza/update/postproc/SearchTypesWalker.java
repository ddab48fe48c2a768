/*
 * Collects, in walk order, every file accepted by the file filter from directories accepted by the
 * directory filter, with no depth limit. getFiles starts the walk, and handleFile appends each
 * match to the list it passes.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.IOFileFilter;

public class SearchTypesWalker extends DirectoryWalker<File> {
	
	public SearchTypesWalker(IOFileFilter dirFilter, IOFileFilter fileFilter) {
		super(dirFilter, fileFilter, -1);
	}

    public List<File> getFiles(File startDirectory) throws IOException {
    	LinkedList<File> files = new LinkedList<>();
        walk(startDirectory, files);
        return files;
    }
    
    @Override
    protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
        results.add(file);
    }
    
}
