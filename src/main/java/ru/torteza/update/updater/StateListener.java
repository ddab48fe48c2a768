/*
 * Callbacks for an update run: start, skip, confirmation with size, per-file progress, success
 * with metrics, cancellation, and local or global errors.
 */
package ru.torteza.update.updater;

public interface StateListener {

    void onStart();

    void onSkip();

    void onConfirm(UpdateSize updateSize);

    void onProgress(String currentFile, int total, int progress);

    /**
     * @return true - если требуется перезагрузка системы
     */
    boolean onSuccess(UpdateMetric updateMetric);

    void onCancel();

    void onLocalError(Exception ex, UpdateMetric updateMetric);

    void onGlobalError(Exception ex);
}
