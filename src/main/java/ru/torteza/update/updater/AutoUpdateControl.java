/*
 * Accepts every update without asking, and allows a retry while the error count stays below a
 * limit fixed at construction, which must be 1 to 10.
 */
package ru.torteza.update.updater;

public class AutoUpdateControl implements UpdateControl {

    private final int retryCount;

    public AutoUpdateControl(int retryCount) {
        if (retryCount < 1 || retryCount > 10) {
            throw new IllegalArgumentException("Retry count must be in range 1..10");
        }
        this.retryCount = retryCount;
    }

    @Override
    public boolean confirmUpdate(int size) {
        return true;
    }

    @Override
    public boolean confirmRetry(int errorCount, Exception ex) {
        return errorCount < retryCount;
    }
}
