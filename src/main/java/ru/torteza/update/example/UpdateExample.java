/*
 * Command-line driver that runs one update from start to finish. It turns the arguments into an
 * app directory, an optional rules file, optional credentials and a directory or HTTP store. It
 * then queues a single UpdateRequest on an UpdateHandler running on its own thread and blocks on a
 * latch until the listener reports a final outcome. After that it stops the thread, unpacks
 * archives under the app directory with Decompressor and, when a rules file was given, applies it
 * with Maintenance.
 */
package ru.torteza.update.example;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import ru.torteza.update.postproc.Decompressor;
import ru.torteza.update.postproc.Maintenance;
import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.FileUpdateStore;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;
import ru.torteza.update.updater.UpdateStore;
import ru.torteza.update.updater.filter.VoidFilter;

/**
 * Updates an application directory from a store the way an application does, then unpacks the
 * archives it received and applies the removal rules.
 * Arguments: STORE APP_DIR [RULES_FILE] [LOGIN PASSWORD]; STORE is a directory or an http(s) URL.
 */
public class UpdateExample {

    public static void main(String[] args) throws Exception {
        // Two to five arguments are accepted; any other count prints the usage line and exits with
        // status 2.
        if (args.length < 2 || args.length > 5) {
            System.err.println("Usage: UpdateExample STORE APP_DIR [RULES_FILE] [LOGIN PASSWORD]");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger log = Logger.getLogger(UpdateExample.class);
        File appDir = new File(args[1]);
        File updateDir = new File(appDir, "update");
        // An odd count means a rules file is in third place: 3 arguments give STORE APP RULES and
        // 5 give STORE APP RULES LOGIN PASSWORD, while 4 give STORE APP LOGIN PASSWORD with no
        // rules.
        File rules = args.length % 2 == 1 ? new File(args[2]) : null;
        // Credentials are always the last two arguments: with 4 arguments they are args[2] and
        // args[3], with 5 they are args[3] and args[4].
        String login = args.length >= 4 ? args[args.length - 2] : null;
        String password = args.length >= 4 ? args[args.length - 1] : null;
        // The plain prefix check also sends https URLs to HttpUpdateStore; anything else is read
        // as a local directory.
        UpdateStore store = args[0].startsWith("http") ? new HttpUpdateStore(args[0], login, password, 0, log)
                : new FileUpdateStore(new File(args[0]));

        // Only the final callbacks count this down (skip, success, cancel and both errors); start,
        // confirm and progress do not.
        final CountDownLatch outcome = new CountDownLatch(1);
        StateListener listener = new StateListener() {
            @Override
            public void onStart() {
                System.out.println("onStart");
            }

            @Override
            public void onSkip() {
                System.out.println("onSkip");
                outcome.countDown();
            }

            @Override
            public void onConfirm(UpdateSize updateSize) {
                System.out.println("onConfirm: " + updateSize.getCount() + " files, " + updateSize.getSize() + " bytes");
            }

            @Override
            public void onProgress(String currentFile, int total, int progress) {
                System.out.println("onProgress: " + currentFile + " " + progress + "/" + total);
            }

            @Override
            public boolean onSuccess(UpdateMetric updateMetric) {
                System.out.println("onSuccess: " + updateMetric.getCount() + " files, " + updateMetric.getSize()
                        + " bytes in " + updateMetric.getTimeout() + " ms");
                outcome.countDown();
                // Returning false keeps the handler thread running. The handler test shows that a
                // true result ends that thread.
                return false;
            }

            @Override
            public void onCancel() {
                System.out.println("onCancel");
                outcome.countDown();
            }

            @Override
            public void onLocalError(Exception ex, UpdateMetric updateMetric) {
                System.out.println("onLocalError: " + ex);
                outcome.countDown();
            }

            @Override
            public void onGlobalError(Exception ex) {
                System.out.println("onGlobalError: " + ex);
                outcome.countDown();
            }
        };

        UpdateHandler handler = new UpdateHandler(null, log);
        // The handler is a Runnable with its own thread, and requests reach it through
        // addUpdateRequest.
        Thread thread = new Thread(handler, "updater");
        thread.start();
        // With null items the whole list is considered. The list copy is kept inside the update
        // directory, and AutoUpdateControl(3) allows three confirmRetry calls per file, as the
        // handler test counts.
        handler.addUpdateRequest(new UpdateRequest(listener, store, appDir, updateDir, new File(updateDir, "nlist.xml.gz"),
                null, new VoidFilter(), new AutoUpdateControl(3)));
        // There is no timeout, so main waits here until one final callback fires.
        outcome.await();
        // Interrupting is also how the tests end the handler thread; join makes post-processing
        // wait until that thread has exited.
        thread.interrupt();
        thread.join();

        // This runs whatever the outcome was, including skip, cancel or error, so archives already
        // in the app directory are unpacked on every run.
        Decompressor.process(appDir, log);
        if (rules != null) {
            // The test for serve shows a false result when a rule's deletion fails, for example
            // removing a non-empty directory.
            System.out.println("Maintenance: " + (new Maintenance().serve(appDir, updateDir, rules, log) ? "done" : "a deletion failed"));
        }
    }
}
