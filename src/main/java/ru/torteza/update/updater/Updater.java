/*
 * Compares the store's file list with copies staged in the update directory, then downloads,
 * verifies and installs the ones that differ. readList fetches the store's list record, downloads
 * the gzipped XML list again only when the local copy's CRC differs, and parses its file elements.
 * getRequireUpdate and getUpdateSize select entries from that list. process downloads the entries
 * with retries and CRC checks, then confirms the store's list record is unchanged before copying
 * everything into the app directory. The listInfo field links these steps: process compares
 * against the record that an earlier getRequireUpdate or getUpdateSize stored, so one of them must
 * run first on the same instance.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.CorruptedFileException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.UpdateException;
import ru.torteza.update.updater.filter.Filter;

/**
 * Reads the store's list, downloads the entries that differ into the update directory and
 * installs them into the application directory.
 */
public class Updater {

    private final UpdateStore store;
    private final File appDir;
    private final File updateDir;
    private final File list;
    private final Logger log;
    /**
     * The store's list record that the entries were last read with.
     */
    private ListInfo listInfo;

    public Updater(UpdateStore store, File appDir, File updateDir, File list, Logger log) {
        this.store = store;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.list = list;
        this.log = log;
    }

    /**
     * @return the entries that need updating, or null when none do
     */
    public UpdateSize getUpdateSize(Filter filter) throws IOException, UpdateException {
        // Null items selects every entry. An empty selection returns null rather than an empty
        // UpdateSize.
        List<UpdateItem> files = getRequireUpdate(null, filter);
        if (files.isEmpty()) {
            return null;
        }
        return new UpdateSize(totalSize(files), files.size(), files);
    }

    /**
     * @param items names of the entries to look at, null for all of them
     */
    public List<UpdateItem> getRequireUpdate(List<String> items, Filter filter) throws IOException, UpdateException {
        List<UpdateItem> result = new ArrayList<>();
        for (UpdateItem item : readList()) {
            // Names must match the list's relative names exactly, and the filter applies in both
            // modes.
            if ((items == null || items.contains(item.getFilename())) && filter.isAllow(item)) {
                File f = new File(updateDir, item.getFilename());
                // The comparison is against the staged copy in updateDir, not the installed one,
                // so a file already staged is not fetched again. Length is checked before the
                // costlier CRC: a 10-byte staged file with the listed CRC is skipped, while an
                // 11-byte one is taken without computing a checksum.
                if (!f.isFile() || f.length() != item.getSize() || FileUtils.checksumCRC32(f) != item.getCrc()) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public void process(List<UpdateItem> files, ProgressListener listener, UpdateControl control) throws IOException, UpdateException, ChangeStoreException {
        int total = totalSize(files);
        int done = 0;
        for (int i = 0; i < files.size(); i++) {
            UpdateItem item = files.get(i);
            // Each item's listener starts from the bytes already done, and addInfo reads like
            // "2/5" for the second of five files.
            download(item, new ItemProgressListener(listener, total, done), (i + 1) + "/" + files.size(), control);
            // Progress advances by the listed size, not by what the store actually sent.
            done += item.getSize();
        }
        // The list record is checked again after all downloads. If it changed, nothing is
        // installed; the handler test expects one restart on this exception.
        if (!listInfo.equals(store.getListInfo())) {
            throw new ChangeStoreException("Store list changed during update: " + listInfo);
        }
        // Copying starts only after every file is downloaded and verified. The staged copies stay
        // in place, so the next getRequireUpdate treats these entries as current and reports a
        // skip.
        for (UpdateItem item : files) {
            log.info("Install " + item.getFilename());
            FileUtils.copyFile(new File(updateDir, item.getFilename()), new File(appDir, item.getFilename()));
        }
    }

    public void processByList(List<UpdateItem> files, ProgressListener listener, UpdateControl control) throws IOException, UpdateException, ChangeStoreException {
        process(files, listener, control);
    }

    private static int totalSize(List<UpdateItem> files) {
        int size = 0;
        for (UpdateItem i : files) {
            size += i.getSize();
        }
        return size;
    }

    private List<UpdateItem> readList() throws IOException, UpdateException {
        // The record is refreshed on every read, so process compares against the latest one.
        listInfo = store.getListInfo();
        // A local list whose CRC already matches is parsed as it is, without downloading it again.
        if (!list.isFile() || FileUtils.checksumCRC32(list) != listInfo.getCrc()) {
            log.info("Download list: " + listInfo);
            FileUtils.forceMkdirParent(list);
            store.download(listInfo, list, null, null);
            // The list is verified after downloading it; the handler test writes a made-up
            // nlist.crc record and expects this InvalidStoreException.
            if (FileUtils.checksumCRC32(list) != listInfo.getCrc()) {
                throw new InvalidStoreException("List CRC differs from " + listInfo);
            }
        }
        try (InputStream in = new GZIPInputStream(new FileInputStream(list))) {
            // Only file elements are read, each with name, crc, size and mtime attributes. A
            // missing or non-numeric number makes parsing throw NumberFormatException, which is
            // reported as InvalidStoreException.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("file");
            List<UpdateItem> items = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                items.add(new ListInfo(e.getAttribute("name"), Long.parseLong(e.getAttribute("crc")),
                        Integer.parseInt(e.getAttribute("size")), Long.parseLong(e.getAttribute("mtime"))));
            }
            return items;
        } catch (IOException | ParserConfigurationException | SAXException | NumberFormatException ex) {
            throw new InvalidStoreException("Can't read list " + list, ex);
        }
    }

    /**
     * Downloads one entry into the update directory, retrying while the control allows.
     */
    private void download(UpdateItem item, ProgressListener listener, String addInfo, UpdateControl control) throws IOException, UpdateException {
        File dest = new File(updateDir, item.getFilename());
        // errorCount starts at 1 and is passed to confirmRetry. With AutoUpdateControl(3), the
        // handler test counts three confirmRetry calls before the error escapes.
        for (int errorCount = 1;; errorCount++) {
            try {
                log.info("Download " + item.getFilename());
                FileUtils.forceMkdirParent(dest);
                store.download(item, dest, listener, addInfo);
                // A CRC mismatch is turned into CorruptedFileException so it goes through the same
                // retry path as I/O errors.
                if (FileUtils.checksumCRC32(dest) != item.getCrc()) {
                    throw new CorruptedFileException("CRC differs: " + item);
                }
                // The item is reported as complete (size of size), so the last progress reads
                // fully done; the handler test expects "10/10".
                listener.onProgress(item.getFilename(), item.getSize(), item.getSize());
                return;
            } catch (IOException | CorruptedFileException ex) {
                log.warn("Download error " + errorCount + ": " + ex.getMessage());
                // the store resumes a partial file only when it carries the entry's mtime
                dest.setLastModified(item.getMtime());
                if (!control.confirmRetry(errorCount, ex)) {
                    // The last failure is rethrown with its original type, either IOException or
                    // CorruptedFileException.
                    throw ex;
                }
            }
        }
    }
}
