package de.gartevan.calvasync.logic.queue;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.DBConnection;
import de.gartevan.calvasync.index.IndexEntry;
import de.gartevan.calvasync.index.Location;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.Helper;
import de.gartevan.calvasync.util.os.OSHandlerInterface;
import de.gartevan.calvasync.util.os.OSInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNameConstraintViolationException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Class file handler.
 */
public class QueueFileHandler
{
    private static final Logger log = Logger.getLogger(QueueFileHandler.class);
    /**
     * Used by downloadFile for its IOException and generic failure logs.
     */
    private static final String DOWNLOAD_FAILED_LOG_MESSAGE = "Download of file '%s' failed. (see StackTrace!)";
    private final EndpointInterface local;
    private final EndpointInterface server;
    private final DBConnection indexDatabase;
    private final ActionController actionController;
    /**
     * Not set by the constructor; setConnectionSettings must run before synchronizeFile reaches
     * the parent-path check, or that check throws a NullPointerException.
     */
    private ConnectionSettings connectionSettings;

    public QueueFileHandler(ActionController actionController, DBConnection indexDatabase, EndpointInterface local,
            EndpointInterface server)
    {
        this.actionController = actionController;
        this.indexDatabase = indexDatabase;
        this.local = local;
        this.server = server;
    }

    /**
     * Start of the sync queue.
     *
     * @param item
     */
    protected void synchronizeFile(final SyncObject item)
    {

        final String name = item.getName();
        log.info(getClass().getSimpleName() + ".synchronizeFile " + name);

        final OSHandlerInterface osHandler = OSInfo.getOSHandler();
        // The item is rejected only when both the full name and its parent path are too long. The
        // parent path is evaluated only when the name itself fails.
        if (!osHandler.isPathLengthAllowed(name)
                && !osHandler.isPathLengthAllowed(this.connectionSettings.getParentPath(name))) {
            // The item is recorded in the index even though it is not downloaded.
            if (!isMemberOfIndex(name)) {
                writeIndex(item);
            }
            this.actionController.errorAction(Action.DOWNLOAD, item.getName(), item.getType().name().toLowerCase(), Action.STATUS_CODE_PATH_LENGTH_EXCEEDED,
                    Labels.getLabel("actionwindowcontroller.error.pathlengthexceeded"), Location.byEndpoint(this.local));
            return;
        }
        SyncObject localFile = null;
        SyncObject remoteFile = null;

        try {
            // An item that came from the server is refreshed through updateSyncObject; otherwise
            // the remote object is looked up by name.
            if (item.getSourceEndpoint().equals(this.server)) {
                remoteFile = this.server.updateSyncObject(item);
            } else {
                remoteFile = this.server.getSyncObject(name);
            }
            localFile = this.local.getSyncObject(name);
        } catch (final IOException e) {
            // A failed lookup says nothing about either side, so the file waits for the next pass.
            log.error("Error getting sync objects.", e);
            return;
        }
        checkFile(name, localFile, remoteFile);
    }

    /**
     * Check file.
     *
     * @param name
     * @param localFile
     * @param remoteFile
     */
    private void checkFile(final String name, final SyncObject localFile, final SyncObject remoteFile)
    {
        final IndexEntry dictEntry = this.indexDatabase.getIndexEntry(name);
        // Stays 0 when there is no index entry. Callers compare it only after confirming index
        // membership.
        long indexDate = 0;
        if (dictEntry != null) {
            indexDate = dictEntry.getLastChangeDate().getTime();
        }

        // The four branches cover every null combination: neither side, remote only, local only,
        // both.
        if ((localFile == null) && (remoteFile == null)) {
            fileNotAvailableOnBoth(name);

        } else if (localFile == null) {
            fileAvailableOnlyRemote(remoteFile);

        } else if (remoteFile == null) {
            fileAvailableOnlyLocal(localFile, indexDate);

        } else {
            fileAvailableOnBoth(localFile, remoteFile, indexDate);
        }
    }

    /**
     * If a file is not available on either side, the database entry is deleted.
     *
     * @param name
     */
    private void fileNotAvailableOnBoth(final String name)
    {

        if (isMemberOfIndex(name)) {
            log.info("File is no longer available.");
        }
        // Runs even without an entry; the log line is written only when one existed.
        this.indexDatabase.deleteIndexEntry(name);
    }

    /**
     * File is available locally and on the server, we check both accordingly.
     *
     * @param localFile
     * @param remoteFile
     * @param indexDate
     */
    private void fileAvailableOnBoth(final SyncObject localFile, final SyncObject remoteFile, final long indexDate)
    {

        if (isMemberOfIndex(localFile)) {
            // File is located on both media and is linked in the index.
            checkModificationDate(localFile, remoteFile, indexDate);

        } else {
            // File does not exist in the index but is located on both media.
            if (getCheckSum(localFile).equals(remoteFile.getCheckSum())) {
                // File is located on both media, no index entry is present,
                // the file is identical
                writeIndex(remoteFile);
                updateLocalModificationDate(localFile, remoteFile);
            } else {
                // File is available on both media, but has a different CheckSum.
                // Different files must be backuped and downloaded.
                backupFile(localFile, this.local);
                downloadFile(remoteFile);
            }
        }
    }

    /**
     * compares the modification date of the Index, local files and remote files.
     *
     * @param localFile
     * @param remoteFile
     * @param indexDate
     */
    private void checkModificationDate(final SyncObject localFile, final SyncObject remoteFile, final long indexDate)
    {

        // Three-way comparison against the date stored in the index. Example: index 1000, local
        // 1000, remote 2000 means only the server changed, so the file is downloaded. Together the
        // four branches cover every combination, so exactly one runs.
        if ((indexDate == localFile.getModificationDate()) && (indexDate == remoteFile.getModificationDate())) {
            // Locally and remotely the same --> Do nothing
            log.info("No changes found. " + localFile.getName());
            debugLogsforCheckModificationDate("No changes found", localFile, remoteFile);

        } else if ((indexDate == localFile.getModificationDate()) && (indexDate != remoteFile.getModificationDate())) {
            // Modified remotely but not locally --> Download

            debugLogsforCheckModificationDate("Remotefile is modified -> Download file", localFile, remoteFile);
            downloadFile(remoteFile);

        } else if ((indexDate != localFile.getModificationDate()) && (indexDate == remoteFile.getModificationDate())) {
            // Modified locally but not remotely --> Upload

            debugLogsforCheckModificationDate("Localfile is modified -> Upload file", localFile, remoteFile);
            uploadFile(localFile);

        } else if ((indexDate != localFile.getModificationDate())
                && (indexDate != remoteFile.getModificationDate())) {
            debugLogsforCheckModificationDate("Changes locally and remote -> Syncconflict", localFile, remoteFile);
            // Both sides changed. Identical content only needs the index and the local date
            // brought in line. Different content keeps the local version as a backup before the
            // remote one replaces it.
            if (getCheckSum(localFile).equals(remoteFile.getCheckSum())) {
                debugLogsforCheckModificationDate("Checksum of local- and remotefile is the same", localFile,
                        remoteFile);
                writeIndex(remoteFile);
                updateLocalModificationDate(localFile, remoteFile);
            } else {
                debugLogsforCheckModificationDate("Checksum of local- and remotefile is not the same", localFile,
                        remoteFile);
                backupFile(localFile, this.local);
                downloadFile(remoteFile);
            }
        }
    }

    private void debugLogsforCheckModificationDate(final String currentCase, final SyncObject localFile,
            final SyncObject remoteFile)
    {
        log.debug(currentCase + " | Localfile Modification Date: " + localFile.getModificationDate() + " "
                + localFile.getName() + " Remotefile Modification Date: " + remoteFile.getModificationDate() + " "
                + remoteFile.getName());
    }

    /**
     * Updates the local modification date and downloads the file if that is not possible.
     *
     * @param localFile
     * @param remoteFile
     */
    void updateLocalModificationDate(final SyncObject localFile, final SyncObject remoteFile)
    {

        // Nothing happens when the dates already match. If the endpoint reports that it could not
        // set the date, the whole file is downloaded instead. An IOException is only logged and
        // does not trigger a download.
        if (localFile.getModificationDate() != remoteFile.getModificationDate()) {
            try {
                if (!this.local.updateLastModificationDate(localFile, remoteFile.getModificationDate())) {
                    downloadFile(remoteFile);
                }

            } catch (final IOException e) {
                log.info("Failed to set modification date", e);
            }
        }
    }

    /**
     * Get CheckSum.
     *
     * @param syncObject
     * @return
     */
    private String getCheckSum(final SyncObject syncObject)
    {

        // Returned unchanged when reading fails, so callers see an empty string instead of an
        // exception.
        String checksum = "";

        try {
            final InputStream stream = syncObject.getSourceEndpoint().getInputStream(syncObject.getName());
            try {
                // SHA-1 as lowercase hex. The stream is closed in the finally block even if
                // hashing fails.
                checksum = DigestUtils.sha1Hex(stream);
            } finally {
                stream.close();
            }
        } catch (final IOException e) {
            log.info("Failed to set CheckSum", e);
        }

        return checksum;
    }

    /**
     * File exists locally, but not on the server.
     *
     * @param localFile
     * @param indexDate
     */
    private void fileAvailableOnlyLocal(final SyncObject localFile, final long indexDate)
    {

        if (isMemberOfIndex(localFile)) {
            // An unchanged local copy of an indexed file means the server copy was removed on
            // purpose, so the local copy is removed too. A changed local copy wins and is
            // uploaded.
            if (indexDate == localFile.getModificationDate()) {
                // File does not exist on the server but is in the index and local is
                // unchanged, so the deletion of the file on the server is intentional.
                deleteFile(localFile, this.local);
            } else {
                // File does not exist on the server but is in the index and has been changed
                // locally.
                uploadFile(localFile);
            }
        } else {
            // File does not exist on the server and does not exist in the index.
            uploadFile(localFile);
        }
    }

    /**
     * Checks the possibilities:<br>
     * - file does not exist locally and there is an entry in the db.<br>
     * - file does not exist locally, but IndexEntry is newer than remote
     * file.
     *
     * @param remoteFile
     */
    private void fileAvailableOnlyRemote(final SyncObject remoteFile)
    {

        // Uses the index change date, not the last change date that checkFile reads. Only an index
        // entry strictly newer than the remote file means a local deletion to pass on to the
        // server.
        if (isMemberOfIndex(remoteFile) && isIndexNewerThanRemote(remoteFile)) {
            // File is newer in index than on server and does not exist locally.
            // The file was deleted locally and should be deleted on the server.
            deleteFile(remoteFile, this.server);

        } else {
            // A name differing only in case from an existing local element is reported as error
            // 1200 and not downloaded.
            if (Helper.checkCaseSensitiveNameConflict(remoteFile, this.local)) {
                this.actionController.errorAction(Action.DOWNLOAD, remoteFile.getName(),
                        remoteFile.getType().name().toLowerCase(), Action.STATUS_CODE_FILE_CASE_SENSITIVE_CONFLICT,
                        Labels.getLabel("actionwindowcontroller.error.download.case.conflict"),
                        Location.byEndpoint(this.local));
            } else {
                downloadFile(remoteFile);
            }
        }
    }

    /**
     * Returns whether the index database entry is newer than the remote file.
     *
     * @param remoteFile the remote file
     * @return whether the index database entry is newer than the remote file
     */
    private boolean isIndexNewerThanRemote(final SyncObject remoteFile)
    {
        final String name = remoteFile.getName();

        final IndexEntry indexEntry = this.indexDatabase.getIndexEntry(name);
        if (indexEntry == null) {
            return false;
        }
        final Date indexChangeDate = indexEntry.getIndexChangeDate();
        final long modificationDate = remoteFile.getModificationDate();
        // Equal times count as not newer, so the remote file is downloaded instead of deleted.
        return (indexChangeDate.getTime() > modificationDate);
    }

    /**
     * Upload file.
     *
     * @param syncObject
     */
    private void uploadFile(final SyncObject syncObject)
    {
        // Checked before createAction, so a folder never produces an action record.
        if (syncObject.getType() == SyncObject.Type.FOLDER) {
            log.error("UPLOAD wrong call, item is a folder.");
            return;
        }
        final String uuid = createAction(Action.UPLOAD, syncObject, this.server);
        final String uploadFailedLabel = Labels.getLabel("queuetask.action.comment.upload.failed");

        final String exceededQuota = Labels.getLabel("queuetask.action.comment.upload.reachedQuota");
        final String uploadFinishedLabel = Labels.getLabel("queuetask.action.comment.upload.finished");

        try {
            log.info("UPLOAD File '" + this.server.getBase() + "/" + syncObject.getName());
            final String objectId = this.server.writeFile(syncObject);
            // Set before the index entry is built from this object.
            syncObject.setServerObjectId(objectId);
            writeIndex(syncObject);
            stopAction(uuid, 1, uploadFinishedLabel, Action.STATUS_CODE_OK);

        } catch (final CmisPermissionDeniedException ex) {
            log.error("Missing permissions. " + syncObject.getName(), ex);
            stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_PERMISSION_ERROR);

        } catch (final CmisStorageException e) {

            log.error("Upload failed. File " + syncObject.getName(), e);
            // The status code is chosen by substring of the server message: 2000 for an existing
            // document, 9008 for a server-side lock, 9003 for quota and other storage errors. Only
            // the quota case uses its own label.
            final String message = e.getMessage();
            if (message.contains("org.modeshape.jcr.cache.DocumentAlreadyExistsException")) {
                stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_UPLOAD_FILE_ERROR);
            } else if (message.contains("Acquiring lock failed for node")) {
                // This exception is thrown, if the file is locked on server-side
                stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_TARGET_LOCKED);
            } else if (message.contains("User quota limit is reached")) {
                stopAction(uuid, 0, exceededQuota, Action.STATUS_CODE_REMOTE_STORAGE_ERROR);
            } else {
                stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_REMOTE_STORAGE_ERROR);
            }
        } catch (final CmisNameConstraintViolationException e) {
            log.warn("", e);
            // The catch order matters: the specific CMIS exceptions must stay ahead of the generic
            // Exception handler below.
            stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_INVALID_CHARACTER);

        } catch (final CmisConnectionException e) {
            log.error("Upload failed. file " + syncObject.getName(), e);
            stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_CONNECTION_EXCEPTION);

        } catch (final Exception e) {
            // Only this exact message counts as success: progress 1, status 0, and the index entry
            // written.
            if ("Proxy Error".equals(e.getMessage())) {
                log.info("Proxy error" + syncObject.getName());
                // A proxy error is treated as a finished upload and the index entry is written.
                writeIndex(syncObject);
                stopAction(uuid, 1, uploadFinishedLabel, Action.STATUS_CODE_OK);
            } else {
                log.error("Upload failed. File " + syncObject.getName(), e);
                stopAction(uuid, 0, uploadFailedLabel, Action.STATUS_CODE_UPLOAD_FILE_ERROR);
            }
        }
    }

    /**
     * Deletes the given SyncObject from the given Endpoint.
     *
     * @param syncObject
     * @param endpoint
     */
    private void deleteFile(final SyncObject syncObject, final EndpointInterface endpoint)
    {
        log.info("DELETE file " + endpoint.getBase() + "/" + syncObject.getName());
        if (syncObject.getType() == SyncObject.Type.FOLDER) {
            log.error("DELETE wrong call of deleteFile(), item is a folder.");
            return;
        }
        // Keeps stopAction from receiving null if createAction itself throws.
        String uuid = "NOID";
        try {
            uuid = createAction(Action.DELETE, syncObject, endpoint);
            endpoint.deleteFile(syncObject.getName());
            // The index entry is removed only after the endpoint delete returns.
            this.indexDatabase.deleteIndexEntry(syncObject.getName());
            stopAction(uuid, 1, Labels.getLabel("queuetask.action.comment.element.deleted", syncObject.getName()), Action.STATUS_CODE_OK);
        } catch (final CmisPermissionDeniedException e) {
            log.warn("Missing permission to delete file " + syncObject.getName(), e);
            // The entry is removed even though the file remains. The next pass therefore treats
            // the file as unindexed and transfers it, rather than retrying the delete.
            this.indexDatabase.deleteIndexEntry(syncObject.getName());
            stopAction(uuid, 0, Labels.getLabel("queuetask.action.comment.delete.failed", e.getMessage()), Action.STATUS_CODE_PERMISSION_ERROR);
        } catch (final Exception e) {
            log.error("Deletion of file failed " + syncObject.getName(), e);
            stopAction(uuid, 0, Labels.getLabel("queuetask.action.comment.delete.failed", e.getMessage()), Action.STATUS_CODE_UNKNOWN_ERROR);
        }
    }

    /**
     * Downloads file.
     *
     * @param syncObject
     */
    private void downloadFile(final SyncObject syncObject)
    {
        log.info("DOWNLOAD newer File '" + syncObject.getName() + "' to '" + this.local.getBase() + "' ...");
        if (syncObject.getType() == SyncObject.Type.FOLDER) {
            log.error("DOWNLOAD wrong call, item is a folder.");
            return;
        }
        final String uuid = createAction(Action.DOWNLOAD, syncObject, this.local);
        final String downloadFailedLabelKey = "queuetask.action.comment.download.failed";
        // The index is written only after a successful local write, so a failed download leaves
        // the index untouched.
        try {
            this.local.writeFile(syncObject);
            writeIndex(syncObject);
            stopAction(uuid, 1, Labels.getLabel("queuetask.action.comment.file.downloaded"), Action.STATUS_CODE_OK);

        } catch (final CmisBaseException e) {
            log.error("Download of file '" + syncObject.getName() + "' failed. CMISEndpoint.getObjectByPath('"
                    + syncObject.getFullPath() + "'): CMIS object could not be found.", e);
            stopAction(uuid, 0, Labels.getLabel(downloadFailedLabelKey, e.getMessage()), Action.STATUS_CODE_DOWNLOAD_FILE_ERROR);

        } catch (final IOException e) {
            log.error(String.format(DOWNLOAD_FAILED_LOG_MESSAGE, syncObject.getName()), e);
            stopAction(uuid, 0, Labels.getLabel(downloadFailedLabelKey, e.getMessage()), Action.STATUS_CODE_LOCAL_FREE_SPACE_ERROR);
        } catch (final Exception e) {
            log.error(String.format(DOWNLOAD_FAILED_LOG_MESSAGE, syncObject.getName()), e);
            stopAction(uuid, 0, Labels.getLabel(downloadFailedLabelKey, e.getMessage()), Action.STATUS_CODE_DOWNLOAD_FILE_ERROR);
        }
    }

    /**
     * Creates a backup of the file.
     *
     * @param file
     * @param endpoint
     */
    protected void backupFile(final SyncObject file, final EndpointInterface endpoint)
    {
        log.info("Creating backup of file. => '" + file.getName() + ".syncconflict'");
        if (file.getType() == SyncObject.Type.FOLDER) {
            log.error("BACKUP wrong call of backupFile(), item is a folder.");
            return;
        }
        final String uuid = createAction(Action.CLONE, file, endpoint);
        try {
            // Set before writeFile so the write goes out as the backup. The flag stays set on this
            // object after the call.
            file.setBackup(true);
            endpoint.writeFile(file);
            stopAction(uuid, 1, Labels.getLabel("queuetask.action.comment.file.created", file.getName()), Action.STATUS_CODE_OK);
        } catch (final Exception e) {
            log.error("Backup failed " + file.getName(), e);
            stopAction(uuid, 0, Labels.getLabel("queuetask.action.comment.copy.failed", e.getMessage()), Action.STATUS_CODE_UNKNOWN_ERROR);
        }

    }

    /**
     * Creates a action in the database.
     *
     * @param action
     * @param object
     * @param endpoint
     * @return the UUID of the database entry
     */
    private String createAction(final String action, final SyncObject object, final EndpointInterface endpoint)
    {
        final String filetype = object.getType().name().toLowerCase();
        // The returned id is what stopAction later needs to close this action.
        return this.actionController.createAction(action, object.getName(), filetype, object.getMime(), object.getSize(),
                Location.byEndpoint(endpoint));
    }

    /**
     * Stops the action with the given UUID by setting a progress and a message.
     *
     * @param uuid
     * @param progress
     * @param comment
     * @param statuscode
     */
    private void stopAction(final String uuid, final double progress, final String comment, final int statuscode)
    {
        // Progress 1 with status 0 marks success. Progress 0 with a nonzero status marks failure.
        this.actionController.stopAction(uuid, progress, comment, statuscode);
    }

    /**
     * Write file attributes to the index.
     *
     * @param syncObject
     */
    private void writeIndex(final SyncObject syncObject)
    {
        try {
            // The entry is always built by the local endpoint, whichever side the object came
            // from. A failure is only logged, so the transfer that called this still counts as
            // finished.
            this.indexDatabase.writeIndexEntry(this.local.createIndexEntry(syncObject));
            log.info("Write index entry of '" + syncObject.getName());
        } catch (final IOException e) {
            log.error("Write of index entry failed. " + syncObject.getName(), e);
        }
    }

    /**
     * Determine membership of a file in the index, without restoring existing
     * entry.
     *
     * @param item
     * @return
     */
    private boolean isMemberOfIndex(final SyncObject item)
    {
        final String name = item.getName();
        return isMemberOfIndex(name);
    }

    /**
     * Determine membership of a file in the index, without restoring existing
     * entry.
     *
     * @param name
     * @return
     */
    private boolean isMemberOfIndex(final String name)
    {
        final IndexEntry entry = this.indexDatabase.getIndexEntry(name);
        return entry != null;
    }

    /**
     * Sets the connection settings.
     *
     * @param cs the connection settings
     */
    protected void setConnectionSettings(final ConnectionSettings cs)
    {
        this.connectionSettings = cs;

    }
}
