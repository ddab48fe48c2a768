/*
 * Immutable summary of pending work: total bytes, entry count and the entries themselves.
 * Updater.getUpdateSize builds it, and StateListener.onConfirm receives this type.
 */
package ru.torteza.update.updater;

import java.util.List;

public class UpdateSize {

    private final int size;
    private final int count;
    private final List<UpdateItem> files;

    public UpdateSize(int size, int count, List<UpdateItem> files) {
        this.size = size;
        this.count = count;
        this.files = files;
    }

    public int getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public List<UpdateItem> getFiles() {
        return files;
    }
}
