package ru.torteza.update.updater;

/**
 * One file of the store's list: its name relative to the store root, CRC32, size in bytes and
 * modification time in milliseconds.
 */
public interface UpdateItem {

    String getFilename();

    long getCrc();

    int getSize();

    long getMtime();
}
