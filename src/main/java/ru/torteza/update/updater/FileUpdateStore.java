/*
 * Serves updates from a local directory: it reads the listing file nlist.crc there and copies
 * requested files out of it, keeping the same contract as the HTTP store without any network. The
 * listing is searched for the record naming nlist.xml.gz. A download copies the whole file, and
 * close has nothing to release.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class FileUpdateStore implements UpdateStore {

    private final File path;

    public FileUpdateStore(File path) {
        if (path == null) {
            throw new NullPointerException("Path");
        }
        this.path = path;
    }

    @Override
    public String getUrl() {
        return path.getAbsolutePath();
    }

    @Override
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        // readFileToString without a charset decodes with the platform default encoding, and a
        // missing nlist.crc raises an IOException.
        String content = FileUtils.readFileToString(new File(path, "nlist.crc"));
        if (content == null || content.isEmpty()) {
            throw new IOException("Data is not correct: " + content);
        }
        for (String line : content.split("\n")) {
            String f = line.trim();
            // Each record has four space-separated fields: crc, size, mtime and name. For example,
            // "123 4567 890 nlist.xml.gz" gives crc 123, size 4567 and mtime 890. Lines are
            // trimmed first, so CRLF endings still match.
            if (f.matches("^(\\d+) (\\d+) (\\d+) (\\S+)$")) {
                String[] dt = f.split(" ");
                if ("nlist.xml.gz".equals(dt[3])) {
                    return new ListInfo(dt[3], Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
                }
            }
        }
        throw new RemoteFileNotFoundException("Record with file nlist.xml.gz is not found. Content: " + content);
    }

    @Override
    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        if (item == null) {
            throw new NullPointerException("UpdateItem");
        }
        if (dest == null) {
            throw new NullPointerException("Dest");
        }
        File src = new File(path, item.getFilename());
        // canRead is false both for a missing file and for an unreadable one, and both are
        // reported as not found.
        if (!src.canRead()) {
            throw new RemoteFileNotFoundException("File " + src.getAbsolutePath() + " is not exist");
        }
        FileUtils.copyFile(src, dest);
    }

    @Override
    public void close() {
    }
}
