/*
 * Immutable result of a finished update: bytes, file count and elapsed milliseconds. The
 * constructor takes them in that order, and StateListener callbacks receive it.
 */
package ru.torteza.update.updater;

public class UpdateMetric {

    private final int size;
    private final int count;
    private final long timeout;

    public UpdateMetric(int size, int count, long timeout) {
        this.size = size;
        this.count = count;
        this.timeout = timeout;
    }

    public int getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    /**
     * Download time in milliseconds.
     */
    public long getTimeout() {
        return timeout;
    }
}
