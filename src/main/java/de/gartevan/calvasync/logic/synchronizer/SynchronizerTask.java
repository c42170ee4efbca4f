/*
 * Runs one synchronization pass: it checks that a pass may start, browses the local and the remote
 * endpoint, narrows both listings, then compares them with each other and with the index database
 * to decide which objects go onto the shared queue. Both listings are kept to names under the
 * localized My files and Workspace roots and are filtered by a blacklist, and only the local
 * listing is also cleared of names holding characters invalid for CMIS. Four passes follow in a
 * fixed order, folders before files, with a short pause between them. The browse failure counter
 * lives on the instance and carries over between runs, and the last sync time is saved only when
 * the whole pass returns normally.
 */
package de.gartevan.calvasync.logic.synchronizer;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.DBConnection;
import de.gartevan.calvasync.index.IndexEntry;
import de.gartevan.calvasync.index.Location;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.logic.endpoints.file.FileEndpoint;
import de.gartevan.calvasync.util.ConnectionTester;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Each call to run performs one pass; failedBrowseCount is the only state that survives from one
 * run to the next on the same instance.
 */
public class SynchronizerTask implements Runnable {

    private static final Logger log = Logger.getLogger(SynchronizerTask.class);
    /**
     * Sleep between the browse step and each of the four comparison loops, 200 ms each time, so
     * five pauses per completed pass.
     */
    private static final long PAUSE_IN_MS = 200;
    /**
     * Joined with the localized root labels to build the path prefixes that browseFiles keeps, for
     * example "/" plus the My files label.
     */
    private static final String FILE_SEPARATOR = "/";
    private static final String WILDCARD_ASTERISK = "*";
    /**
     * Counts consecutive browse failures: 0 means the next failure is reported with the
     * first-error status, and any later failure gets the plain browse-error status until the
     * counter wraps back to 0.
     */
    private int failedBrowseCount;
    private final EndpointInterface local;
    private final EndpointInterface remote;
    private final LinkedBlockingQueue<SyncObject> queue;
    private final DBConnection indexDatabase;
    /**
     * Characters looked for in the last name segment of each local item by filterInvalidNames, in
     * this order, which is also the order they are listed in the error message.
     */
    private final List<String> invalidCharactersForCmis;
    private final ActionController actionController;
    private final SettingsModel settingsModel;
    private final ConnectionTester connectionTester;

    /**
     * Only stores collaborators; the queue is the same object that checkPreconditions requires to
     * be empty and that addToQueue fills.
     */
    public SynchronizerTask(final ActionController actionController, final LinkedBlockingQueue<SyncObject> queue, final DBConnection indexDatabase,
            final EndpointInterface localEndpoint, final EndpointInterface remoteEndpoint, final SettingsModel settingsModel,
            final ConnectionTester connectionTester) {

        /* invalid characters for CMIS names */
        invalidCharactersForCmis = new ArrayList<>(Arrays.asList("/", "\\", "?", ":", "*", "\"", ">", "<", "|", "[", "]", "'"));

        this.actionController = actionController;
        this.indexDatabase = indexDatabase;
        this.queue = queue;
        this.local = localEndpoint;
        this.remote = remoteEndpoint;
        this.settingsModel = settingsModel;
        this.connectionTester = connectionTester;
    }

    @Override
    public void run() {
        // The thread is renamed for the length of the pass so log lines carry the task name, and
        // the old name is put back afterwards.
        final Thread currentThread = Thread.currentThread();
        final String oldName = currentThread.getName();
        currentThread.setName(SynchronizerTask.class.getSimpleName());

        // Any Exception from the pass, including ones thrown inside the comparison loops, is
        // logged here instead of leaving run, so the thread name is still restored.
        try {
            synchronize();
        } catch (Exception e) {
            log.error("Uncaught exception while running synchronizer task", e);
        }

        currentThread.setName(oldName);
    }

    protected void synchronize() {

        // A failed check ends the pass before any browse, so neither an action is created nor the
        // last sync time updated.
        if (!checkPreconditions()) {
            return;
        }

        log.info(this.getClass().getSimpleName() + ": Start synchronization loop  ... ---------------");

        List<SyncObject> allLocalItems;
        List<SyncObject> allServerItems;

        // get files
        try {
            log.info(this.getClass().getSimpleName() + ": Search local files ...");
            // Local is browsed first; if it throws, the remote endpoint is not browsed at all in
            // this pass.
            allLocalItems = browseFiles(local);

            log.info(this.getClass().getSimpleName() + ": Search server files ...");
            allServerItems = browseFiles(remote);
        } catch (final BrowseFailedException e) {
            log.error(this.getClass().getSimpleName() + ": Error while browse: ", e);
            return;
        }

        // Only the local list goes through filterInvalidNames next, so server items with such
        // characters stay in allServerItems and can still be queued by loops two and four.
        pause();

        // filter invalid CMIS names
        allLocalItems = filterInvalidNames(allLocalItems);

        // loop one: check new folders on local
        synchronizeLocalFolders(allLocalItems, allServerItems);

        // Folder loops run before file loops so, with the FIFO order of LinkedBlockingQueue,
        // folders queued in this pass are taken before the files inside them.
        pause();

        // loop two: check new folders on server
        synchronizeServerFolders(allLocalItems, allServerItems);

        pause();

        // loop three: check local files
        synchronizeLocalFiles(allLocalItems, allServerItems);

        pause();

        // loop four: check server files
        synchronizeServerFiles(allLocalItems, allServerItems);

        // Stored in epoch milliseconds and saved right away; reached only when all four loops
        // return without throwing.
        settingsModel.getConnectionSettings().setLastsync(new Date().getTime());
        settingsModel.saveSettings();

        log.info(this.getClass().getSimpleName() + ": Synchronization loop finished. ----------------");

    }

    // pre checks if the condition is good for a sync run.
    private boolean checkPreconditions() {
        // The checks run in order and the first one that fails decides the log message; all three
        // must pass for a sync run.
        boolean conditionsMet = false;

        // A pass never adds to a queue that still holds objects from earlier, so the same object
        // is not queued twice.
        if (!queue.isEmpty()) {
            log.debug("Queue is not empty, skipping sync cycle.");
        } else if (!connectionTester.isLive()) {
            log.info("Not connected, skipping sync cycle.");
        } else if (local.isBaseReadonly() || remote.isBaseReadonly()) {
            log.warn("One of the endpoints is not writable.");
        } else {
            conditionsMet = true;
        }
        return conditionsMet;
    }

    /**
     * Drops every item whose full name matches any pattern according to Helper.wildCardMatch; with
     * an empty blacklist all items are kept.
     */
    private List<SyncObject> filterBlacklist(final List<SyncObject> items, final List<String> blackList) {
        return items.stream()
                .filter(item -> blackList.stream().noneMatch(p -> Helper.wildCardMatch(item.getName(), p)))
                .collect(Collectors.toList());
    }

    /**
     * Browses one endpoint inside a tracked BROWSE action, keeps only items under the two roots
     * and outside the blacklist, and closes the action with a summary on success or an error
     * status on failure.
     */
    private List<SyncObject> browseFiles(final EndpointInterface endpoint) {
        final long timeMillis = System.currentTimeMillis();

        // The action is opened before browsing so both the success path and the catch block can
        // close it with the same uuid.
        final String uuid = actionController.createAction(Action.BROWSE, endpoint.getBase(), Action.TYPEFOLDER, "", 0,
                Location.byEndpoint(endpoint));
        try {

            // The hidden-file setting must be applied before browse(), and only a FileEndpoint
            // takes it.
            if (endpoint instanceof FileEndpoint) {
                final FileEndpoint fileEndpoint = (FileEndpoint) endpoint;
                fileEndpoint.setWindowsHiddenSync(
                        settingsModel.getConnectionSettings().getSynchronizeHidden());
            }

            List<SyncObject> items = endpoint.browse();

            // Example: if the label is "My files", an item named "/My files/a.txt" is kept and
            // "/Other/b.txt" is removed.
            final String homePath = FILE_SEPARATOR + Labels.getLabel("settingsmodel.my.files");
            final String workspacePath = FILE_SEPARATOR + Labels.getLabel("settingsmodel.workspace");

            /*
             * remove files and folders that are neither in /My files nor in
             * /Workspace
             */
            items = items.stream()
                    .filter(
                            item -> item.getName().startsWith(homePath) || item.getName().startsWith(workspacePath))
                    .collect(Collectors.toList());

            // getSystemBlacklist returns a fresh list each call, so adding the user patterns here
            // never changes it for the next browse.
            final List<String> blackList = getSystemBlacklist();
            blackList.addAll(settingsModel.getConnectionSettings().getBlacklist());
            items = filterBlacklist(items, blackList);

            // Ignored items stay in the returned list and are only skipped later by addToQueue;
            // for 120 items with 20 ignored, the message reports 120 found plus 100 synchronized
            // and 20 ignored.
            final long totalItems = items.size();
            final long ignoredItems = getIgnoredItemCount(items);
            final long synchronizedItems = totalItems - ignoredItems;

            final StringBuilder stopMessage = new StringBuilder(
                    Labels.getLabel("syncmanager.found.objects", totalItems));

            if (ignoredItems > 0) {
                stopMessage.append(" ").append(
                        Labels.getLabel("syncmanager.detailed.objects", synchronizedItems, ignoredItems));
            }
            stopMessage.append(".");

            // work done
            actionController.stopAction(uuid, 1.0, stopMessage.toString(), Action.STATUS_CODE_OK);

            log.info(printElapsedTime(
                    "Analysing complete, number of elements found for endpoint "
                            + endpoint.getClass().getSimpleName() + " : " + items.size(),
                    timeMillis));

            // reset the failure counter after a successful browse
            this.failedBrowseCount = 0;
            return items;
        } catch (final Exception e) {
            // Trace: the first failure reports FIRST_BROWSE_ERROR and sets the counter to 1;
            // failures two to eleven report BROWSE_ERROR, the tenth brings the counter to 10 and
            // the eleventh resets it to 0, so the twelfth again counts as a first error.
            if (this.failedBrowseCount > 0) {
                actionController.stopAction(uuid, 1.0, Labels.getLabel("syncmanager.browse.failed"), Action.STATUS_CODE_BROWSE_ERROR);
                if (this.failedBrowseCount < 10) {
                    this.failedBrowseCount++;
                } else {
                    this.failedBrowseCount = 0;
                }
            } else {
                actionController.stopAction(uuid, 1.0, Labels.getLabel("syncmanager.browse.failed"), Action.STATUS_CODE_FIRST_BROWSE_ERROR);
                this.failedBrowseCount++;
            }
            // Any exception from the browse, the filtering or the label lookups is wrapped, so
            // synchronize has one exception type to handle.
            throw new BrowseFailedException(e);
        }
    }

    /**
     * Uses the same shouldObjectBeSynchronized test as addToQueue, so the count matches the items
     * that addToQueue would skip.
     */
    private long getIgnoredItemCount(final List<SyncObject> items) {
        final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
        return items.parallelStream().filter(item -> !connectionSettings.shouldObjectBeSynchronized(item)).count();
    }

    /**
     * Returns the text rather than logging it; the elapsed time runs from the timestamp taken at
     * the start of browseFiles.
     */
    private String printElapsedTime(final String actionDescription, final long time) {
        final long elapsedTime = System.currentTimeMillis() - time;
        return actionDescription + " (" + elapsedTime + " msec)";
    }

    /*
     * loop one: check new folders on local and pass them if they miss on server or in
     * index. Note:missing (deleted) folder on client and server are not detectable.
     */
    protected void synchronizeLocalFolders(final List<SyncObject> allLocalItems, final List<SyncObject> allServerItems) {
        // A local folder is queued when it is missing on the server or in the index; a folder
        // found in both is left alone, and the copied server and index times travel with the
        // queued object.
        for (final SyncObject localFolder : getFolderList(allLocalItems)) {

            final SyncObject serverObject = getMember(localFolder.getName(), allServerItems);
            final IndexEntry entry = indexDatabase.getIndexEntry(localFolder.getName());

            final boolean existOnServer = serverObject != null;
            final boolean existInIndex = entry != null;

            if (existOnServer) {
                localFolder.setServerTime(serverObject.getServerTime());
            }
            if (existInIndex) {
                localFolder.setIndexTime(entry.getLastChangeDate().getTime());
            }

            if (!existOnServer || !existInIndex) {
                // Item not existing on server or in index.
                addToQueue(localFolder);
            }
        }
    }

    /*
     * loop two: check new folders on server and pass them if they miss on local or in
     * index note:missing (deleted) folder on client and server are not detectable.
     */
    protected void synchronizeServerFolders(final List<SyncObject> allLocalItems, final List<SyncObject> allServerItems) {
        // Mirror of loop one from the server side; here the local client time is copied onto the
        // server folder.
        for (final SyncObject serverFolder : getFolderList(allServerItems)) {
            final SyncObject localObject = getMember(serverFolder.getName(), allLocalItems);
            final IndexEntry entry = indexDatabase.getIndexEntry(serverFolder.getName());

            final boolean existLocal = localObject != null;
            final boolean existInIndex = entry != null;

            if (existLocal) {
                serverFolder.setClientTime(localObject.getClientTime());
            }
            if (existInIndex) {
                serverFolder.setIndexTime(entry.getLastChangeDate().getTime());
            }

            if (!existLocal || !existInIndex) {
                addToQueue(serverFolder);
            }
        }
    }

    /*
     * loop three: check if local files changed or exists on only one endpoint.
     * synchronizes
     */
    protected void synchronizeLocalFiles(final List<SyncObject> allLocalItems, final List<SyncObject> allServerItems) {
        // A file on both sides is judged against its index entry, and a file missing on the server
        // is always offered to the queue.
        for (final SyncObject localItem : getFileList(allLocalItems)) {
            final SyncObject serverItem = getMember(localItem.getName(), allServerItems);
            if (serverItem != null) {
                localItem.setServerTime(serverItem.getServerTime());
                // Item exists on local and server
                synchronizeLocalFileExistingOnServer(localItem, serverItem);

            } else {
                // Item exists only locally
                synchronizeLocalFileNotExistingOnServer(localItem);
            }
        }
    }

    /*
     * loop four: check if server files exist only on the server.
     * synchronizes
     */
    protected void synchronizeServerFiles(final List<SyncObject> allLocalItems, final List<SyncObject> allServerItems) {
        // Only server files missing locally are queued here, because files present on both sides
        // were already handled in loop three.
        for (SyncObject serverFile : getFileList(allServerItems)) {
            if (getMember(serverFile.getName(), allLocalItems) == null) {
                // Item does not exist locally
                addToQueue(serverFile);
            }
        }
    }

    /**
     * Objects that fail shouldObjectBeSynchronized are silently skipped; put waits while the queue
     * has no free space.
     */
    protected void addToQueue(final SyncObject object) {
        final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
        if (connectionSettings.shouldObjectBeSynchronized(object)) {
            try {
                if (log.isDebugEnabled())
                    log.debug("SynchronizerTask: Adding object '" + object.getName() + "' to queue.");
                queue.put(object);
            } catch (final InterruptedException e) {
                log.error("Error while adding item to queue: " + object.getName(), e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Two patterns that drop any name containing the case-conflict or sync-conflict extension
     * anywhere in the path.
     */
    private List<String> getSystemBlacklist() {
        final List<String> blacklist = new ArrayList<>();
        blacklist.add(WILDCARD_ASTERISK + Constants.CASECONFLICT_EXTENSION + WILDCARD_ASTERISK);
        blacklist.add(WILDCARD_ASTERISK + Constants.SYNCCONFLICT_EXTENSION + WILDCARD_ASTERISK);
        return blacklist;
    }

    /**
     * An IOException is logged for this file only, and the loop in synchronizeLocalFiles goes on
     * with the next file.
     */
    private void synchronizeLocalFileExistingOnServer(final SyncObject localItem, final SyncObject serverItem) {
        try {
            final IndexEntry dictEntry = indexDatabase.getIndexEntry(localItem.getName());
            if (dictEntry != null) {
                synchronizeLocalFileExistingOnServerWithIndexEntry(localItem, serverItem,
                        dictEntry.getLastChangeDate().getTime());
            } else {
                synchronizeLocalFileExistingOnServerWithoutIndexEntry(localItem);
            }
        } catch (final IOException e) {
            log.error("Synchronizing of file '" + localItem.getName() + "' failed. (see StackTrace!)", e);
        }
    }

    private void synchronizeLocalFileExistingOnServerWithIndexEntry(final SyncObject localItem, final SyncObject serverItem,
            final long indexLastSavedChangeDate) throws IOException {
        // The local date is checked first, so when both sides changed only the local item is
        // queued; for an index value of 1000, local 2000 and server 3000 the local item is queued,
        // for 1000, 1000 and 3000 the server item is, and when all three match nothing is queued.
        if (indexLastSavedChangeDate != localItem.getModificationDate()) {
            /*
             * the local file differs from the last indexed date: queue the local item.
             */
            addToQueue(localItem);
        } else if (indexLastSavedChangeDate != serverItem.getModificationDate()) {
            /*
             * the server file differs from the last indexed date: queue the server item.
             */
            addToQueue(serverItem);
        }
    }

    /**
     * With no index entry there is nothing to compare dates with, so the local item is queued
     * unconditionally.
     */
    private void synchronizeLocalFileExistingOnServerWithoutIndexEntry(final SyncObject localItem)
            throws IOException {
        /*
         * The file exists locally and on the server but has no index entry:
         * queue the local item.
         */
        addToQueue(localItem);

    }

    /**
     * The object is still subject to the shouldObjectBeSynchronized check in addToQueue.
     */
    private void synchronizeLocalFileNotExistingOnServer(final SyncObject localItem) {
        /*
         * Item not existing on server
         */
        addToQueue(localItem);
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match or null, so each
     * loop costs the product of both list sizes.
     */
    private SyncObject getMember(final String name, final List<SyncObject> list) {
        for (SyncObject toCompare : list) {
            if (toCompare.getName().equals(name)) {
                return toCompare;
            }
        }
        return null;
    }

    /**
     * Only FOLDER items are returned; objects of any other type are left out.
     */
    private List<SyncObject> getFolderList(final List<SyncObject> items) {
        final List<SyncObject> folders = new ArrayList<>();
        for (SyncObject syncitem : items) {
            if (syncitem.getType() == SyncObject.Type.FOLDER) {
                folders.add(syncitem);
            }
        }
        return folders;
    }

    /**
     * Only FILE items are returned, so objects that are neither file nor folder take part in none
     * of the four loops.
     */
    private List<SyncObject> getFileList(final List<SyncObject> items) {
        final List<SyncObject> files = new ArrayList<>();
        for (SyncObject syncitem : items) {
            if (syncitem.getType() == SyncObject.Type.FILE) {
                files.add(syncitem);
            }
        }
        return files;
    }

    /**
     * Removes local items whose last name segment, as returned by Helper.getFileName, holds any
     * listed character, and reports each one as a CREATE error for a folder or an UPLOAD error
     * otherwise; if that segment is "a?b:c.txt", the message lists "? , :".
     */
    protected List<SyncObject> filterInvalidNames(final List<SyncObject> list) {
        final List<SyncObject> newList = new ArrayList<>();
        for (SyncObject syncObject : list) {
            final String itemName = Helper.getFileName(syncObject.getName());
            final List<String> invalidCharacters = invalidCharactersForCmis.stream().filter(itemName::contains)
                    .collect(Collectors.toList());
            // A dropped item no longer appears in allLocalItems, so loops two and four treat a
            // server object with the same name as missing locally.
            if (invalidCharacters.isEmpty()) {
                newList.add(syncObject);
            } else {
                log.warn(syncObject.getName() + ": " + itemName + " is not a valid CMIS name!");
                actionController.errorAction(
                        syncObject.getType().equals(SyncObject.Type.FOLDER) ? Action.CREATE : Action.UPLOAD,
                        syncObject.getName(), syncObject.getType().name().toLowerCase(),
                        Action.STATUS_CODE_INVALID_CHARACTER, Labels.getLabel("actionwindowcontroller.error.message.invalid.character") + " "
                                + Labels.getLabel("actionwindowcontroller.error.message.invalid.character.listing") + " "
                                + invalidCharacters.stream().collect(Collectors.joining(" , ")),
                        Location.byEndpoint(syncObject.getSourceEndpoint()));
            }
        }
        return newList;
    }

    /**
     * If interrupted, the interrupt flag is set again and the pass continues without the remaining
     * waits taking effect.
     */
    private void pause() {
        try {
            Thread.sleep(PAUSE_IN_MS);
        } catch (final InterruptedException e) {
            log.info("Paused thread was interrupted.", e);
            Thread.currentThread().interrupt();
        }
    }
}
