/*
 * Runs a loop that takes SyncObjects from a shared queue one at a time and sends folders to
 * QueueFolderHandler and files to QueueFileHandler. Items are processed only while the connection
 * tester reports LIVE; FAILED empties the queue, and any other status leaves it for the next
 * check. stop() clears the volatile flag, so the loop ends after the current item.
 */
package de.gartevan.calvasync.logic.queue;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.ConnectionStatus;
import de.gartevan.calvasync.util.ConnectionTester;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class QueueTask implements Runnable {

    /**
     * Milliseconds to sleep when the queue is empty, so the loop does not spin on an idle queue.
     */
    private static final int TIMEOUT = 200;
    private static final Logger log = Logger.getLogger(QueueTask.class);
    private volatile boolean active;

    private final LinkedBlockingQueue<SyncObject> queue;
    private final QueueFileHandler fileHandler;
    private final QueueFolderHandler folderHandler;
    private final ConnectionTester connectionTester;
    private final SettingsModel settingsModel;
    final ConnectionSettings connectionSettings;

    public QueueTask(
            final QueueFileHandler fileHandler,
            final QueueFolderHandler folderHandler,
            final LinkedBlockingQueue<SyncObject> queue,
            final ConnectionTester connectionTester,
            final SettingsModel settingsModel) {
        this.fileHandler = fileHandler;
        this.folderHandler = folderHandler;
        this.queue = queue;
        this.connectionTester = connectionTester;
        this.settingsModel = settingsModel;
        this.connectionSettings = settingsModel.getConnectionSettings();
    }

    @Override
    public void run() {
        log.info("QueueTask starts the loop.");

        // The thread is renamed while the loop runs, and the old name is restored in finally on
        // every exit.
        final Thread currentThread = Thread.currentThread();
        final String oldName = currentThread.getName();
        currentThread.setName(QueueTask.class.getSimpleName());

        active = true;
        try {
            while (active) {
                pullFromQueueIfReady();
            }
        } catch (final InterruptedException e) {
            active = false;
            log.warn("Stopping QueueTask loop, cause :", e);
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            log.error("Unexpected error in QueueTask", e);
        } finally {
            currentThread.setName(oldName);
        }

        log.info("QueueTask ends.");
    }

    private void pullFromQueueIfReady() throws InterruptedException {
        // When the queue is non-empty and the status is neither LIVE nor FAILED, this returns at
        // once without sleeping and the status is checked again.
        if (!queue.isEmpty()) {
            final ConnectionStatus status = connectionTester.getConnectionStatus();

            if (status == ConnectionStatus.LIVE) {
                pullFromQueue();
            } else if (status == ConnectionStatus.FAILED) {
                log.warn("Failed to connect, clearing queue to wait for next interval");
                queue.clear();
            }
        } else {
            Thread.sleep(TIMEOUT);
        }
    }

    private void pullFromQueue() throws InterruptedException {
        // The item stays at the head while it is synchronized and is removed afterwards, also when
        // skipped or failed; remove drops the first equal element.
        final SyncObject item = queue.peek();
        if (item != null) {
            synchronizeIfAllowed(item);
            queue.remove(item);
        }
    }

    protected void synchronizeIfAllowed(final SyncObject syncObject) {
        final boolean objectShouldBeSynced = shouldObjectBeSynchronized(syncObject);
        if (objectShouldBeSynced) {
            log.info("Start syncing item " + syncObject.toString());
            synchronize(syncObject);
        } else if (log.isDebugEnabled()) {
            log.debug("Skipping object " + syncObject.toString());
        }
    }

    private void synchronize(final SyncObject syncObject) {
        try {
            if (syncObject.getType().equals(SyncObject.Type.FOLDER)) {
                folderHandler.synchronizeFolder(syncObject);
            } else if (syncObject.getType().equals(SyncObject.Type.FILE)) {
                // Connection settings are handed to the file handler before each file.
                fileHandler.setConnectionSettings(connectionSettings);
                fileHandler.synchronizeFile(syncObject);
            }
        } catch (Exception e) {
            log.error("Error while synchronizing " + syncObject.getType() + ": " + syncObject.getName(), e);
        }
    }

    private boolean shouldObjectBeSynchronized(SyncObject syncObject) {
        return connectionSettings.shouldObjectBeSynchronized(syncObject);
    }

    public void stop() {
        log.info("Stopping QueueTask...");
        active = false;
    }
}
