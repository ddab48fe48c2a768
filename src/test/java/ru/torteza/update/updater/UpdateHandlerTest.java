/*
 * Runs the update handler against a directory store holding lib/a.jar ("first file", 10 bytes) and
 * b.txt ("second file", 11 bytes), with the list built in setUp. Each test starts the handler
 * thread itself, except the queue-size test, which queues requests before starting it. The tests
 * cover filtered automatic updates that install, skip or cancel, and named-file updates that skip
 * confirmation. They also check that CRC and list errors are reported after retries while I/O
 * errors go to onLocalError, that a store changing mid-update restarts the update once, that the
 * reboot flag ends the thread, and how the queue size is counted.
 */
package ru.torteza.update.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.update.updater.UpdateFixture.Recorder;
import ru.torteza.update.updater.exceptions.CorruptedFileException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.UpdateException;
import ru.torteza.update.updater.filter.Filter;
import ru.torteza.update.updater.filter.VoidFilter;

public class UpdateHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Logger log = Logger.getLogger(UpdateHandlerTest.class);
    private File store, app, update;
    private UpdateHandler handler;
    private Thread thread;

    @Before
    public void setUp() throws IOException {
        store = tmp.newFolder("store");
        app = tmp.newFolder("app");
        update = new File(app, "update");
        write("lib/a.jar", "first file");
        write("b.txt", "second file");
        UpdateFixture.makeList(store);
        handler = new UpdateHandler(null, log);
        thread = new Thread(handler);
    }

    @After
    public void tearDown() {
        thread.interrupt();
    }

    private void write(String name, String content) throws IOException {
        FileUtils.writeStringToFile(new File(store, name), content, StandardCharsets.UTF_8);
    }

    /**
     * With no names, items is an empty list, which the UpdateRequest javadoc treats like null: the
     * whole list.
     */
    private UpdateRequest request(StateListener listener, Filter filter, UpdateControl control, String... items) {
        return new UpdateRequest(listener, new FileUpdateStore(store), app, update, new File(update, "nlist.xml.gz"),
                Arrays.asList(items), filter, control);
    }

    @Test
    public void automaticUpdateInstallsWhatDiffersAndSkipsOrCancelsTheRest() throws Exception {
        thread.start();
        Recorder listener = new Recorder();
        // Keeps only lib/a.jar, so the first run has exactly one 10-byte file to confirm.
        Filter noTxt = item -> !item.getFilename().endsWith(".txt");
        handler.addUpdateRequest(request(listener, noTxt, new AutoUpdateControl(1)));
        UpdateMetric metric = (UpdateMetric) listener.await();
        // One collapsed progress event between confirm and success, with count 1 and size 10 from
        // "first file".
        assertEquals(Arrays.asList("start", "confirm 1 10", "progress", "success 1 10"), listener.events);
        assertEquals("10/10", listener.lastProgress);
        assertEquals(1, metric.getCount());
        assertEquals("first file", FileUtils.readFileToString(new File(app, "lib/a.jar"), StandardCharsets.UTF_8));
        // The staged copy remains, which is what makes the next request report skip.
        assertTrue(new File(update, "lib/a.jar").isFile());
        assertFalse(new File(app, "b.txt").exists());

        handler.addUpdateRequest(request(listener, noTxt, new AutoUpdateControl(1)));
        assertEquals("skip", listener.await());

        // Refusing confirmation must cancel before anything is downloaded, as the b.txt check
        // below shows.
        UpdateControl refuse = new AutoUpdateControl(1) {
            @Override
            public boolean confirmUpdate(int size) {
                return false;
            }
        };
        handler.addUpdateRequest(request(listener, new VoidFilter(), refuse));
        assertEquals("cancel", listener.await());
        assertFalse(new File(update, "b.txt").exists());
    }

    @Test
    public void namedFilesUpdateWithoutConfirmationOnlyWhereTheyDiffer() throws Exception {
        write("c.txt", "third");
        UpdateFixture.makeList(store);
        // b.txt is already staged and identical, so of the two named files only c.txt needs
        // fetching.
        FileUtils.copyFile(new File(store, "b.txt"), new File(update, "b.txt"));
        thread.start();
        Recorder listener = new Recorder();
        // Named files must update without asking; any confirmUpdate call fails the test.
        UpdateControl noConfirm = new AutoUpdateControl(1) {
            @Override
            public boolean confirmUpdate(int size) {
                throw new AssertionError("confirmUpdate asked");
            }
        };
        handler.addUpdateRequest(request(listener, new VoidFilter(), noConfirm, "b.txt", "c.txt"));
        assertEquals(1, ((UpdateMetric) listener.await()).getCount());
        assertEquals("third", FileUtils.readFileToString(new File(app, "c.txt"), StandardCharsets.UTF_8));
        // b.txt was never downloaded, so it is not installed either.
        assertFalse(new File(app, "b.txt").exists());
        // lib/a.jar was not named and so is not even staged.
        assertFalse(new File(update, "lib/a.jar").exists());

        handler.addUpdateRequest(request(listener, new VoidFilter(), noConfirm, "b.txt", "c.txt"));
        assertEquals("skip", listener.await());
    }

    @Test
    public void corruptedFileOrListIsGlobalAfterRetriesAndIoErrorIsLocal() throws Exception {
        // The store now holds "SECOND FILE", the same length as "second file" but with a different
        // CRC from the listed one, so every download of b.txt fails the check.
        write("b.txt", "SECOND FILE");
        thread.start();
        Recorder listener = new Recorder();
        AtomicInteger retries = new AtomicInteger();
        handler.addUpdateRequest(request(listener, new VoidFilter(), new AutoUpdateControl(3) {
            @Override
            public boolean confirmRetry(int errorCount, Exception error) {
                retries.incrementAndGet();
                return super.confirmRetry(errorCount, error);
            }
        }));
        assertTrue(listener.await() instanceof CorruptedFileException);
        // Three confirmRetry calls, the last of which refuses.
        assertEquals(3, retries.get());
        // lib/a.jar is not installed because Updater.process copies nothing until every download
        // succeeds.
        assertFalse(new File(app, "lib/a.jar").exists());

        // A made-up list record whose CRC the test expects not to match the downloaded list.
        FileUtils.writeStringToFile(new File(store, "nlist.crc"), "1 2 3 nlist.xml.gz\n", StandardCharsets.UTF_8);
        handler.addUpdateRequest(request(listener, new VoidFilter(), new AutoUpdateControl(1)));
        assertTrue(listener.await() instanceof InvalidStoreException);

        FileUtils.deleteDirectory(update);
        // A plain file now stands where the update directory should be, so creating directories
        // fails with an IOException, which the test expects to be reported as a local error.
        FileUtils.touch(update);
        handler.addUpdateRequest(request(listener, new VoidFilter(), new AutoUpdateControl(1)));
        assertTrue(listener.await() instanceof IOException);
        assertTrue(listener.events.get(listener.events.size() - 1).startsWith("local"));
    }

    @Test
    public void storeChangedDuringUpdateRestartsOnceThenFails() throws Exception {
        thread.start();
        for (int changes = 1; changes <= 2; changes++) {
            // Each round adds a file and rebuilds the list so there is something to download.
            write("round" + changes + ".txt", "to update");
            UpdateFixture.makeList(store);
            // changes is the number of list changes the listener causes during the update: one in
            // round 1 and two in round 2.
            AtomicInteger left = new AtomicInteger(changes);
            Recorder listener = new Recorder() {
                @Override
                public void onProgress(String currentFile, int total, int progress) {
                    super.onProgress(currentFile, total, progress);
                    try {
                        // In round 1, getAndDecrement returns 1 and leaves 0, so the first
                        // progress writes new0.txt and later ones do nothing. In round 2, the
                        // first run writes new1.txt and the restarted run writes new0.txt.
                        if (left.getAndDecrement() > 0) {
                            write("new" + left + ".txt", "added during the update");
                            UpdateFixture.makeList(store);
                        }
                    } catch (IOException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            };
            handler.addUpdateRequest(request(listener, new VoidFilter(), new AutoUpdateControl(1)));
            Object outcome = listener.await();
            // Two starts in both rounds: the handler restarts once after the first change and does
            // not restart after a second one.
            assertEquals(2, listener.events.stream().filter("start"::equals).count());
            if (changes == 1) {
                assertTrue(outcome instanceof UpdateMetric);
                assertTrue(new File(app, "new0.txt").isFile());
            } else {
                // The second change in one request ends as a global error with the message the
                // test checks.
                assertTrue(((UpdateException) outcome).isGlobalError());
                assertEquals("Volative store", ((UpdateException) outcome).getMessage());
            }
        }
    }

    @Test
    public void rebootFlagStopsTheThread() throws Exception {
        thread.start();
        Recorder listener = new Recorder();
        listener.reboot = true;
        handler.addUpdateRequest(request(listener, new VoidFilter(), new AutoUpdateControl(1)));
        listener.await();
        // Returning true from onSuccess is expected to end the thread within 10 seconds.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void queueSizeCountsQueuedAndInProgress() throws Exception {
        int[] seen = new int[2];
        Recorder first = new Recorder() {
            @Override
            public void onConfirm(UpdateSize updateSize) {
                // Runs on the handler thread while the first request is in progress; the expected
                // value 2 counts that request plus the queued second one. The array is read only
                // after both awaits, which also make this write visible to the test thread.
                seen[0] = handler.getQueueSize();
            }
        };
        handler.addUpdateRequest(request(first, new VoidFilter(), new AutoUpdateControl(1)));
        Recorder second = new Recorder();
        handler.addUpdateRequest(request(second, new VoidFilter(), new AutoUpdateControl(1)));
        // Both requests are counted before the thread starts.
        assertEquals(2, handler.getQueueSize());
        thread.start();
        first.await();
        // The first request installed everything, so the second one only has to report a skip.
        second.await();
        seen[1] = handler.getQueueSize();
        assertArrayEquals(new int[] {2, 0}, seen);
    }
}
