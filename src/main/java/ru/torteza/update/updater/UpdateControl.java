/*
 * Decides whether an update of a given size proceeds, and whether to retry after an error.
 */
package ru.torteza.update.updater;

public interface UpdateControl {

    boolean confirmUpdate(int size);

    boolean confirmRetry(int errorCount, Exception error);
}
