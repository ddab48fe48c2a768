/*
 * Immutable record of one listing entry: name, checksum, size in bytes and modification time, as
 * parsed by the stores' getListInfo. It implements UpdateItem, so it can be passed wherever an
 * item is expected.
 */
package ru.torteza.update.updater;

public class ListInfo implements UpdateItem {

    private final String filename;
    private final long crc;
    private final int size;
    private final long mtime;

    public ListInfo(String filename, long crc, int size, long mtime) {
        this.filename = filename;
        this.crc = crc;
        this.size = size;
        this.mtime = mtime;
    }

    public long getCrc() {
        return crc;
    }

    public int getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public String toString() {
        return "ListInfo{" + "filename=" + filename + ", crc=" + crc + ", size=" + size + ", mtime=" + mtime + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ListInfo other = (ListInfo) obj;
        // Equality and hashCode use only crc, so entries with different names or sizes but the
        // same checksum are equal.
        return this.crc == other.crc;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + (int) (this.crc ^ (this.crc >>> 32));
        return hash;
    }
}
