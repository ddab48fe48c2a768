package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Where updates come from: a store root holding nlist.crc, nlist.xml.gz and the files.
 */
public interface UpdateStore {

    String getUrl();

    /**
     * The nlist.xml.gz record of nlist.crc.
     */
    ListInfo getListInfo() throws IOException, RemoteFileNotFoundException;

    void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException;

    void close() throws IOException;
}
