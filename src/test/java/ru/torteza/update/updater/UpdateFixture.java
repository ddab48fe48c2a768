/*
 * Test helpers for the updater. makeList writes the store's list files in the form
 * Updater.readList parses: a gzipped XML list of the store's files, plus an nlist.crc line holding
 * that list's CRC, length, mtime and name. It must be called again after each change to the
 * store's files, or the list still describes the old contents. Recorder is a StateListener that
 * logs every callback as a string event and queues one outcome per final callback, so a test
 * thread can wait for each request's result in turn.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Writes a store's nlist.xml.gz and nlist.crc, and records what a StateListener hears.
 */
class UpdateFixture {

    static void makeList(File store) throws IOException {
        StringBuilder xml = new StringBuilder("<list>");
        // Walks the store recursively with no extension filter.
        for (File f : FileUtils.listFiles(store, null, true)) {
            // Relative names use forward slashes on every platform, so they match the names
            // Updater joins onto its directories.
            String name = store.toPath().relativize(f.toPath()).toString().replace('\\', '/');
            // Skips the list files themselves, including ones left by an earlier call.
            if (!name.startsWith("nlist.")) {
                xml.append(String.format("<file name=\"%s\" crc=\"%d\" size=\"%d\" mtime=\"%d\"/>",
                        name, FileUtils.checksumCRC32(f), f.length(), f.lastModified()));
            }
        }
        File list = new File(store, "nlist.xml.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(list))) {
            out.write(xml.append("</list>").toString().getBytes(StandardCharsets.UTF_8));
        }
        // The checksum is taken after the gzip stream is closed, so it covers the final bytes. The
        // line's fields are CRC, length, mtime and name.
        FileUtils.writeStringToFile(new File(store, "nlist.crc"), FileUtils.checksumCRC32(list) + " " + list.length()
                + " " + list.lastModified() + " nlist.xml.gz\n", StandardCharsets.UTF_8);
    }

    static class Recorder implements StateListener {
        /**
         * Synchronized because the handler thread appends events while the test thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Only skip, success, cancel and the two error callbacks add here, one item per finished
         * request.
         */
        final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
        /**
         * Returned from onSuccess; the reboot test sets it to true to stop the handler thread.
         */
        volatile boolean reboot;
        /**
         * "progress/total" of the last onProgress.
         */
        volatile String lastProgress;

        /**
         * The next outcome: "skip", "cancel", the UpdateMetric, or the error.
         */
        Object await() throws InterruptedException {
            // The 20-second limit makes a stuck request fail with the recorded events instead of
            // hanging the test.
            Object outcome = outcomes.poll(20, TimeUnit.SECONDS);
            if (outcome == null) {
                throw new AssertionError("no outcome, events: " + events);
            }
            return outcome;
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onSkip() {
            events.add("skip");
            outcomes.add("skip");
        }

        @Override
        public void onConfirm(UpdateSize updateSize) {
            events.add("confirm " + updateSize.getCount() + " " + updateSize.getSize());
        }

        @Override
        public void onProgress(String currentFile, int total, int progress) {
            // Consecutive progress calls are collapsed into one event, so the sequence stays the
            // same however many chunks a download reports; for example start, confirm, progress,
            // progress, progress becomes start, confirm, progress.
            if (events.isEmpty() || !events.get(events.size() - 1).equals("progress")) {
                events.add("progress");
            }
            lastProgress = progress + "/" + total;
        }

        @Override
        public boolean onSuccess(UpdateMetric updateMetric) {
            events.add("success " + updateMetric.getCount() + " " + updateMetric.getSize());
            outcomes.add(updateMetric);
            return reboot;
        }

        @Override
        public void onCancel() {
            events.add("cancel");
            outcomes.add("cancel");
        }

        @Override
        public void onLocalError(Exception ex, UpdateMetric updateMetric) {
            events.add("local " + ex);
            outcomes.add(ex);
        }

        @Override
        public void onGlobalError(Exception ex) {
            events.add("global " + ex);
            outcomes.add(ex);
        }
    }
}
