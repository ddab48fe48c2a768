/*
 * Runs the update handler against a local HTTP stub with login, serving a store that holds one
 * 100000-byte file whose name contains a space. Each test starts a handler thread in setUp, and
 * update() queues one HttpUpdateStore request and returns its single outcome from the Recorder.
 * The tests cover a full install followed by a skip, resuming a partial staged file with one
 * ranged request, a missing remote file, and a staged file longer than the server's, which ends in
 * a CRC failure.
 */
package ru.torteza.update.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.update.updater.UpdateFixture.Recorder;
import ru.torteza.update.updater.exceptions.CorruptedFileException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;
import ru.torteza.update.updater.filter.VoidFilter;
import stubs.UpdateServer;

public class HttpUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Logger log = Logger.getLogger(HttpUpdateTest.class);
    private File store, app, update;
    private byte[] data;
    private UpdateServer server;
    private UpdateHandler handler;
    private Thread thread;

    @Before
    public void setUp() throws IOException {
        store = tmp.newFolder("store");
        app = tmp.newFolder("app");
        update = new File(app, "update");
        data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            // Fills the data with a deterministic, varying pattern so byte-for-byte comparison can
            // catch misplaced ranges.
            data[i] = (byte) (i * 31 + i / 7);
        }
        FileUtils.writeByteArrayToFile(new File(store, "lib/big file.bin"), data);
        // The list is built here from the full file. Tests that change the store later leave this
        // list untouched.
        UpdateFixture.makeList(store);
        // The test reads the real listening port back with getPort.
        server = new UpdateServer(store, 0, "user", "secret");
        handler = new UpdateHandler(null, log);
        thread = new Thread(handler);
        thread.start();
    }

    @After
    public void tearDown() {
        thread.interrupt();
        server.stop();
    }

    private Object update() throws Exception {
        Recorder listener = new Recorder();
        UpdateStore us = new HttpUpdateStore("http://127.0.0.1:" + server.getPort(), "user", "secret", 7, log);
        handler.addUpdateRequest(new UpdateRequest(listener, us, app, update, new File(update, "nlist.xml.gz"),
                null, new VoidFilter(), new AutoUpdateControl(2)));
        // AutoUpdateControl(2) bounds the retries in the failing tests, so they end with an error
        // outcome instead of looping.
        return listener.await();
    }

    @Test
    public void updatesFromServerWithLogin() throws Exception {
        assertEquals(1, ((UpdateMetric) update()).getCount());
        assertArrayEquals(data, FileUtils.readFileToByteArray(new File(app, "lib/big file.bin")));
        // The staged copy now matches the list, so a second run must report skip.
        assertEquals("skip", update());
    }

    @Test
    public void resumesPartialFileWithRange() throws Exception {
        File partial = new File(update, "lib/big file.bin");
        FileUtils.writeByteArrayToFile(partial, Arrays.copyOf(data, 30000));
        // The partial file gets the store file's mtime, which is also the list's mtime, so the
        // store resumes it instead of starting over.
        partial.setLastModified(new File(store, "lib/big file.bin").lastModified());
        assertTrue(update() instanceof UpdateMetric);
        // The stub counts ranged requests; exactly one means the 30000 staged bytes were kept.
        assertEquals(1, server.getRanges());
        assertArrayEquals(data, FileUtils.readFileToByteArray(new File(app, "lib/big file.bin")));
    }

    @Test
    public void missingRemoteFileIsGlobalError() throws Exception {
        FileUtils.forceDelete(new File(store, "lib/big file.bin"));
        assertTrue(update() instanceof RemoteFileNotFoundException);
    }

    @Test
    public void rangePastTheServersFileIsRetriedFromTheStart() throws Exception {
        File remote = new File(store, "lib/big file.bin");
        long mtime = remote.lastModified();
        // The server now holds 20000 bytes, but the list still describes the 100000-byte file and
        // its CRC.
        FileUtils.writeByteArrayToFile(remote, Arrays.copyOf(data, 20000));
        File partial = new File(update, "lib/big file.bin");
        FileUtils.writeByteArrayToFile(partial, Arrays.copyOf(data, 30000));
        partial.setLastModified(mtime);
        // 416, then the whole (short) file, whose CRC differs from the list's
        assertTrue(update() instanceof CorruptedFileException);
        // The 30000-byte partial was replaced by the server's whole 20000-byte file.
        assertEquals(20000, partial.length());
    }
}
