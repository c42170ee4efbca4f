/*
 * Decides what to do with one queued folder by comparing the local endpoint, the server endpoint
 * and the index database. synchronizeFolder fetches both sides and branches into four cases:
 * missing on both drops a stale index entry; only local deletes it locally if indexed and
 * unchanged, else creates it on the server; only remote deletes it on the server if indexed, else
 * creates it locally unless a case-only name clash exists; present on both only refreshes the
 * index. Creates and deletes are opened as actions through the ActionController and closed with a
 * status code in the handled outcomes.
 */
package de.gartevan.calvasync.logic.queue;

import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.DBConnection;
import de.gartevan.calvasync.index.IndexEntry;
import de.gartevan.calvasync.index.Location;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.logic.endpoints.file.FileEndpoint;
import de.gartevan.calvasync.util.Helper;
import de.gartevan.calvasync.util.os.OSHandlerInterface;
import de.gartevan.calvasync.util.os.OSInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;

/**
 * Handles the folder actions taken from the sync queue.
 */
public class QueueFolderHandler {
    private static final Logger log = Logger.getLogger(QueueFolderHandler.class);

    /**
     * An entry here marks an item as synced before; this is what tells a deletion on one side
     * apart from a new item on the other.
     */
    private final DBConnection indexDatabase;
    private final EndpointInterface local;
    private final EndpointInterface server;
    private final ActionController actionController;

    public QueueFolderHandler(
            final ActionController actionController,
            final DBConnection indexDatabase,
            final EndpointInterface local,
            final EndpointInterface server) {
        this.actionController = actionController;
        this.indexDatabase = indexDatabase;
        this.local = local;
        this.server = server;
    }

    /**
     * The root "/" is skipped, and a path the OS handler rejects is reported and skipped before
     * either endpoint is queried.
     */
    protected void synchronizeFolder(SyncObject folderItem) {
        String name = folderItem.getName();
        log.info(this.getClass().getSimpleName() + ".synchronizeFolder " + name);

        if ("/".equals(name)) {
            return;
        }

        if (isPathTooLong(folderItem, name)) {
            return;
        }

        SyncObject localFolder = null;
        SyncObject remoteFolder = null;
        try {
            // An item that came from the server is refreshed through updateSyncObject; otherwise
            // the server is only looked up by name. After an IOException the folder waits for the
            // next pass, since a failed lookup says nothing about either side.
            if (folderItem.getSourceEndpoint().equals(server)) {
                remoteFolder = server.updateSyncObject(folderItem);
            } else {
                remoteFolder = server.getSyncObject(name);
            }
            localFolder = local.getSyncObject(name);
        } catch (IOException e) {
            log.error("IO Exeption : " + name + " ", e);
            return;
        }

        log.info(getClass().getSimpleName() + ".synchronizeFolder: localFolder=" + localFolder + ";remoteFolder=" + remoteFolder);

        // When both sides exist nothing is copied; only the index entry is rewritten from the
        // remote object.
        if (localFolder == null && remoteFolder == null) {
            folderNotAvailableOnBoth(name);
        } else if (localFolder != null && remoteFolder == null) {
            folderAvailableOnlyLocal(localFolder);
        } else if (localFolder == null) {
            folderAvailableOnlyRemote(remoteFolder);
        } else {
            writeIndex(remoteFolder);
        }
    }

    /**
     * Returns true when the path is too long for the OS. A missing index entry is written first,
     * so the folder counts as known even though it is never created, and the error is recorded as
     * a DOWNLOAD on the local endpoint.
     */
    private boolean isPathTooLong(SyncObject folderItem, String name) {

        OSHandlerInterface osHandler = OSInfo.getOSHandler();
        if (!osHandler.isPathLengthAllowed(name)) {
            if (!isMemberOfIndex(name)) {
                writeIndex(folderItem);
            }

            // report the path length error and skip the folder
            errorAction(Action.DOWNLOAD, folderItem, Action.STATUS_CODE_PATH_LENGTH_EXCEEDED, Labels.getLabel("actionwindowcontroller.error.pathlengthexceeded"), local);
            return true;
        }
        return false;
    }

    /**
     * With an index entry the folder existed on the server before, so its absence there is read as
     * a server-side deletion; without one the folder is new locally.
     */
    private void folderAvailableOnlyLocal(SyncObject localFolder) {
        log.info("QueueTask.folderAvailableOnlyLocal(localFolder='" + localFolder.getName() + "')");
        if (isMemberOfIndex(localFolder)) {
            // folder was removed on the server: delete it locally if no modified files inside.
            if (getModifiedLocalFiles(localFolder).isEmpty()) {
                deleteFolder(localFolder, local);
            } else {
                // Only a log line is written and the index entry stays, so the same decision is
                // reached when the folder is queued again.
                deleteFolderConflict(localFolder);
            }
        } else {
            // new folder: create remote
            createFolder(localFolder, server);
        }
    }

    /**
     * Mirror case: an indexed folder missing locally was deleted locally, so the deletion is
     * carried to the server.
     */
    private void folderAvailableOnlyRemote(SyncObject remoteFolder) {
        log.info("QueueTask.folderAvailableOnlyRemote(remoteFolder='" + remoteFolder.getName() + "')");
        if (isMemberOfIndex(remoteFolder)) {
            deleteFolder(remoteFolder, server);
        } else if (!Helper.checkCaseSensitiveNameConflict(remoteFolder, local)) {
            createFolder(remoteFolder, local);
        } else {
            errorAction(Action.CREATE, remoteFolder, Action.STATUS_CODE_FOLDER_CASE_SENSITIVE_CONFLICT, Labels.getLabel("actionwindowcontroller.error.createfolder.case.conflict"), local);
        }
    }

    private void deleteFolderConflict(SyncObject folder) {
        log.info("Folder " + folder.getName() + " will not be deleted, because local changes exist.");
    }

    /**
     * Opens a DELETE action, removes the tree on the given endpoint and the index entry, then
     * stops the action at progress 1.0.
     */
    private void deleteFolder(SyncObject folder, EndpointInterface endpoint) {
        String name = folder.getName();
        log.info("DELETE folder '" + endpoint.getBase() + "/" + name);

        if (folder.getType() == SyncObject.Type.FILE) {
            log.error("DELETE wrong call of deleteFolder(), item is a file.");
            return;
        }

        // Passed to stopAction in the catch blocks if createAction itself throws.
        String uuid = "NOID";
        final double progress = 0;
        String failedLabelKey = "queuetask.action.comment.delete.failed";
        try {
            uuid = createAction(Action.DELETE, folder, endpoint);

            // The top-level My Files and Workspace folders are never removed on the endpoint: for
            // name "/" plus the label, all index entries with that prefix are dropped and the
            // action stops at progress 0 with its own status code.
            boolean isMyFiles = name.equals("/" + Labels.getLabel("settingsmodel.my.files"));
            boolean isWorkspace = name.equals("/" + Labels.getLabel("settingsmodel.workspace"));
            if (isMyFiles || isWorkspace) {
                indexDatabase.deleteIndexEntriesWithPrefix(name);
                String comment = Labels.getLabel(failedLabelKey, "");
                if (isMyFiles) {
                    actionController.stopAction(uuid, progress, comment, Action.STATUS_CODE_DELETED_MY_FILES);
                } else {
                    actionController.stopAction(uuid, progress, comment, Action.STATUS_CODE_DELETED_WORKSPACE);
                }
            } else {
                endpoint.deleteFolderTree(name);
                indexDatabase.deleteIndexEntry(name);
                actionController.stopAction(uuid, 1.0, Labels.getLabel("queuetask.action.comment.element.deleted", folder.getName()), Action.STATUS_CODE_OK);
            }
        } catch (CmisPermissionDeniedException e) {
            log.warn("Missing permission to delete folder " + name, e);
            indexDatabase.deleteIndexEntry(name);
            actionController.stopAction(uuid, progress, Labels.getLabel(failedLabelKey, e.getMessage()), Action.STATUS_CODE_PERMISSION_ERROR);
        } catch (Exception e) {
            log.error("Deletion failed. folder " + name, e);
            actionController.stopAction(uuid, progress, Labels.getLabel(failedLabelKey, e.getMessage()), Action.STATUS_CODE_UNKNOWN_ERROR);
        }
    }

    /**
     * The index entry is written only after mkDirs succeeds, so a failed creation leaves the
     * folder unindexed and it is treated as new on the next pass. createAction runs outside the
     * try, so exceptions other than the two caught ones leave without stopping the action.
     */
    private void createFolder(SyncObject syncObject, EndpointInterface endpoint) {
        log.info("Create folder '" + syncObject.getName() + "' on '" + endpoint.getBase() + "' with full path ...");

        if (syncObject.getType() == SyncObject.Type.FILE) {
            log.error("CREATE wrong call, item is a file.");
            return;
        }

        String uuid = createAction(Action.CREATE, syncObject, endpoint);
        try {
            endpoint.mkDirs(syncObject.getName());
            writeIndex(syncObject);
            actionController.stopAction(uuid, 1.0, Labels.getLabel("queuetask.action.comment.folder.created", syncObject.getName()), Action.STATUS_CODE_OK);
        } catch (CmisPermissionDeniedException ex) {
            log.error("Missing permissions to create the file '" + syncObject.getName() + "': ", ex);

            actionController.stopAction(uuid, 0.0, Labels.getLabel("queuetask.action.comment.creation.failed"), Action.STATUS_CODE_PERMISSION_ERROR);
        } catch (IOException e) {
            log.error("Creation failed. Folder " + syncObject.getName(), e);
            actionController.stopAction(uuid, 0.0, Labels.getLabel("queuetask.action.comment.creation.failed"), Action.STATUS_CODE_UNKNOWN_ERROR);
        }
    }

    private boolean isMemberOfIndex(SyncObject item) {
        String name = item.getName();
        return isMemberOfIndex(name);
    }

    /**
     * The entry is always built by the local endpoint, even for a remote object. A write failure
     * is only logged and the index keeps its old state.
     */
    private void writeIndex(SyncObject syncObject) {
        try {
            this.indexDatabase.writeIndexEntry(local.createIndexEntry(syncObject));
            log.info("Write index entry of '" + syncObject.getName());
        } catch (IOException e) {
            log.error("Write of index entry failed. " + syncObject.getName(), e);
        }
    }

    /**
     * Nothing exists to copy or delete; only a stale index entry is cleaned up.
     */
    private void folderNotAvailableOnBoth(String name) {
        log.info("QueueTask.folderNotAvailableOnBoth(name='" + name + "')");
        if (isMemberOfIndex(name)) {
            log.info("Folder '" + name
                    + "' is no longer available, neither on the server nor local. => Remove it from the index.");
            indexDatabase.deleteIndexEntry(name);
        } else {
            log.info("Folder '" + name + "' is not available, neither on the server nor local or in the index.");
        }
    }

    /**
     * Returns children with no index entry, whether files or folders, and indexed files whose
     * modification time differs from the index. A read error gives the folder itself, so the caller
     * keeps the folder.
     */
    private List<SyncObject> getModifiedLocalFiles(SyncObject localFolder) {

        // Children are read from disk, which only a FileEndpoint source supports here.
        if (!(localFolder.getSourceEndpoint() instanceof FileEndpoint)) {
            throw new IllegalArgumentException("'" + localFolder + "' is not a valid local folder");
        }

        FileEndpoint endpoint = (FileEndpoint) localFolder.getSourceEndpoint();
        File folder = new File(localFolder.getFullPath());

        List<SyncObject> allChildren = null;
        try {
            allChildren = endpoint.browse(folder);
        } catch (IOException e) {
            log.error("Could not read children objects vom local folder '" + localFolder.getName() + "'", e);
            return new ArrayList<>(List.of(localFolder));
        }

        List<SyncObject> modifiedItems = new ArrayList<>();

        for (SyncObject object : allChildren) {
            // Children are matched to the index by name only.
            IndexEntry entry = indexDatabase.getIndexEntry(object.getName());

            if (entry != null) {
                if (object.getType().equals(SyncObject.Type.FILE)) {
                    // Example: index holds 1000 ms, file reports 1500 ms, so the file counts as
                    // modified. An indexed subfolder is never counted, whatever its dates.
                    if (entry.getLastChangeDate().getTime() != object.getModificationDate()) {
                        // modification date changed => modified in the meantime
                        modifiedItems.add(object);
                    }
                }
            } else {
                // null => new file found in sync folder
                modifiedItems.add(object);
            }
        }

        return modifiedItems;
    }

    private boolean isMemberOfIndex(String name) {
        IndexEntry entry = indexDatabase.getIndexEntry(name);

        return entry != null;
    }

    /**
     * The type name is lower-cased, e.g. FOLDER gives "folder". The returned id is what stopAction
     * later needs.
     */
    private String createAction(String action, SyncObject object, EndpointInterface endpoint) {
        String filetype = object.getType().name().toLowerCase();
        return actionController.createAction(action, object.getName(), filetype, object.getMime(), object.getSize(),
                Location.byEndpoint(endpoint));
    }

    /**
     * Records an action that has already failed, so no id is returned and nothing is stopped
     * later.
     */
    private void errorAction(String action, SyncObject object, int statuscode, String comment, EndpointInterface endpoint) {
        String filetype = object.getType().name().toLowerCase();
        actionController.errorAction(action, object.getName(), filetype, statuscode, comment, Location.byEndpoint(endpoint));
    }
}
