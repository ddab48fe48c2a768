/*
 * Rescales one item's progress into an overall progress. For example, parentTotal 1000,
 * parentProgress 300 and an item progress of 50 report 350 of 1000; the item's own total is
 * dropped.
 */
package ru.torteza.update.updater;

public class ItemProgressListener implements ProgressListener {

    private final ProgressListener parentListener;
    private final int parentTotal;
    private final int parentProgress;

    public ItemProgressListener(ProgressListener parentListener, int parentTotal, int parentProgress) {
        this.parentListener = parentListener;
        this.parentTotal = parentTotal;
        this.parentProgress = parentProgress;
    }

    @Override
    public void onProgress(String title, int total, int progress) {
        parentListener.onProgress(title, parentTotal, parentProgress + progress);
    }
}
