/*
 * Callback that receives a title plus progress out of a total.
 */
package ru.torteza.update.updater;

public interface ProgressListener {

    void onProgress(String title, int total, int progress);
}
