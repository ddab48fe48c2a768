/*
 * Runs queued update requests one at a time on a worker thread. run takes each request, builds an
 * Updater from its store, directories and list, and then does one of two things. It either
 * downloads a given item list filtered to what is needed, or it asks for the total update size and
 * a confirmation before processing. Outcomes go to the request's own listener and, if one was
 * given, to a shared system listener, with each notifier calling the system listener first. The
 * store is closed in a finally block once handling ends.
 */
package ru.torteza.update.updater;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.UpdateException;

public class UpdateHandler implements Runnable {

    private final Logger log;
    private final StateListener system;
    private final BlockingQueue<UpdateRequest> queue;
    /**
     * True while a taken request is being handled. It is volatile because getQueueSize reads it
     * from other threads.
     */
    private volatile boolean inProcess;

    public UpdateHandler(StateListener system, Logger log) {
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.system = system;
        this.log = log;
        this.queue = new LinkedBlockingQueue<>();
    }

    /**
     * The queue was created without a capacity, so add returns true for any non-null request.
     */
    public boolean addUpdateRequest(UpdateRequest updateRequest) {
        if (updateRequest == null) {
            throw new NullPointerException("Request is null");
        }
        queue.add(updateRequest);
        return true;
    }

    public int getQueueSize() {
        log.info("Queue size: " + queue.size() + ", in process: " + inProcess);
        // For example, two queued requests plus one in process give 3.
        return queue.size() + (inProcess ? 1 : 0);
    }

    @Override
    public void run() {
        log.info("Start thread");
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Cleared before blocking in take, so an idle worker reports nothing in process.
                inProcess = false;
                UpdateRequest ur = queue.take();
                inProcess = true;

                StateListener client = ur.getStateListener();
                UpdateStore us = ur.getUpdateStore();
                log.info("Get update request, url: " + us.getUrl() + ", store path: " + ur.getUpdateDir());
                Updater updater = new Updater(us, ur.getAppDir(), ur.getUpdateDir(), ur.getList(), log);
                try {

                    boolean success = false;
                    // Allows up to two attempts. A ChangeStoreException restarts the whole
                    // sequence, including notifyStart. If the second attempt also hits one, the
                    // request fails as a global error.
                    for (int attempt = 0; attempt < 2 && !success; attempt++) {
                        try {
                            notifyStart(client);

                            if (ur.getItems() != null && !ur.getItems().isEmpty()) {
                                log.info("Process update by list: " + ur.getItems());

                                List<UpdateItem> reqList = updater.getRequireUpdate(ur.getItems(), ur.getFilter());
                                log.info("Filtered: " + reqList);
                                if (!reqList.isEmpty()) {
                                    // Sizes are summed as int, so a total above Integer.MAX_VALUE
                                    // bytes wraps to a negative number.
                                    int size = 0;
                                    for (UpdateItem i : reqList) {
                                        size += i.getSize();
                                    }
                                    UpdateSize updateSize = new UpdateSize(size, reqList.size(), null);
                                    long start = System.currentTimeMillis();
                                    updater.processByList(reqList, new LocalProgressListener(client), ur.getUpdateControl());
                                    long timeout = System.currentTimeMillis() - start;
                                    // Speed is bytes / 1024 * 1000 / elapsed ms. For example,
                                    // 2048000 bytes in 4000 ms is 2000 KB over 4 s, giving 500.00
                                    // kBps. An elapsed time of 0 skips these lines, which would
                                    // otherwise divide by zero.
                                    if (timeout > 0) {
                                        log.info("Download time: " + String.format("%.2f", timeout * 1.0 / 1000) + " s");
                                        log.info("Average speed: " + String.format("%.2f", updateSize.getSize() * 1.0 / 1024.0 * 1000 / timeout) + " kBps");
                                    }
                                    notifySuccess(client, new UpdateMetric(updateSize.getSize(), updateSize.getCount(), timeout));
                                } else {
                                    log.info("Nothing todo");
                                    notifySkip(client);
                                }
                                // A finished download and an empty filtered list both count as
                                // success and end the attempt loop.
                                success = true;
                            } else {
                                log.info("Items is not set, request update size");
                                UpdateSize updateSize = updater.getUpdateSize(ur.getFilter());
                                // A null size means nothing to update. A refused confirmation
                                // reports a cancel, and it still counts as success for the loop.
                                if (updateSize != null) {
                                    if (ur.getUpdateControl().confirmUpdate(updateSize.getSize())) {
                                        log.info("Update confirmed");
                                        notifyConfirm(client, updateSize);
                                        long start = System.currentTimeMillis();
                                        updater.process(updateSize.getFiles(), new LocalProgressListener(client), ur.getUpdateControl());
                                        long timeout = System.currentTimeMillis() - start;
                                        if (timeout > 0) {
                                            log.info("Download time: " + String.format("%.2f", timeout * 1.0 / 1000) + " s");
                                            log.info("Average speed: " + String.format("%.2f", updateSize.getSize() * 1.0 / 1024.0 * 1000 / timeout) + " kBps");
                                        }
                                        notifySuccess(client, new UpdateMetric(updateSize.getSize(), updateSize.getCount(), timeout));
                                    } else {
                                        log.info("Update not confirmed");
                                        notifyCancel(client);
                                    }
                                    success = true;
                                } else {
                                    log.info("Nothing todo");
                                    notifySkip(client);
                                    success = true;
                                }
                            }
                        } catch (ChangeStoreException ex) {
                            log.info("Needs to restart process", ex);
                        }
                    }
                    if (success) {
                        log.info("Update successfully finished");
                    } else {
                        // Reached only when both attempts ended in ChangeStoreException. The true
                        // flag makes this a global error below.
                        throw new UpdateException(true, "Volative store");
                    }
                } catch (UpdateException ex) {
                    log.error("An error occurred when updating: ", ex);
                    if (ex.isGlobalError()) {
                        notifyGlobalError(client, ex);
                    } else {
                        notifyLocalError(client, ex, null);
                    }
                } catch (IOException ex) {
                    log.error("An error occurred when updating: ", ex);
                    notifyLocalError(client, ex, null);
                } catch (CancelException ex) {
                    log.info("Interrupt updater thread");
                    break;
                } finally {
                    log.info("Close update store");
                    try {
                        us.close();
                        log.info("Done");
                    } catch (IOException ex) {
                        log.info("Error on close", ex);
                    }
                }
            } catch (InterruptedException ex) {
                log.warn("Thread was interrupted");
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }

    private void notifyStart(StateListener client) {
        if (system != null) {
            system.onStart();
        }
        client.onStart();
    }

    private void notifySkip(StateListener client) {
        // The outcome notifiers clear inProcess before calling listeners, so getQueueSize inside a
        // callback no longer counts this request.
        inProcess = false;
        if (system != null) {
            system.onSkip();
        }
        client.onSkip();
    }

    private void notifyCancel(StateListener client) {
        inProcess = false;
        if (system != null) {
            system.onCancel();
        }
        client.onCancel();
    }

    /**
     * Only the client's onSuccess result decides whether CancelException ends the worker.
     */
    private void notifySuccess(StateListener client, UpdateMetric um) throws CancelException {
        inProcess = false;
        if (system != null) {
            system.onSuccess(um);
        }
        boolean rebootFlag = client.onSuccess(um);
        log.info("Reboot flag: " + rebootFlag);
        if (rebootFlag) {
            throw new CancelException();
        }
    }

    private void notifyConfirm(StateListener client, UpdateSize size) {
        if (system != null) {
            system.onConfirm(size);
        }
        client.onConfirm(size);
    }

    private void notifyGlobalError(StateListener client, Exception ex) {
        inProcess = false;
        if (system != null) {
            system.onGlobalError(ex);
        }
        client.onGlobalError(ex);
    }

    private void notifyLocalError(StateListener client, Exception ex, UpdateMetric metric) {
        inProcess = false;
        if (system != null) {
            system.onLocalError(ex, metric);
        }
        client.onLocalError(ex, metric);
    }

    /**
     * Private checked signal used only to leave the run loop. It carries no message.
     */
    private final class CancelException extends Exception {
        public CancelException() {
        }
    }

    /**
     * Forwards per-file progress to the request's own StateListener only; the system listener
     * receives no progress.
     */
    private class LocalProgressListener implements ProgressListener {

        private final StateListener stateListener;

        public LocalProgressListener(StateListener stateListener) {
            this.stateListener = stateListener;
        }

        @Override
        public void onProgress(String currentFile, int total, int progress) {
            stateListener.onProgress(currentFile, total, progress);
        }
    }
}
