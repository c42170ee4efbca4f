package de.gartevan.calvasync.migration;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsCallbackImpl;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.DBConnection;
import de.gartevan.calvasync.index.IndexEntry;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointFactory;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.logic.synchronizer.SynchronizerTask;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.controllers.BrowseCMISController;
import de.gartevan.calvasync.ui.controllers.Selection;
import de.gartevan.calvasync.ui.view.SettingsFormView;
import de.gartevan.calvasync.util.ConnectionTester;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Checks for a previous version's installation of the CaLVaSync client and tries to migrate its data to the current
 * application.
 */
public class Migrator {
    private static final Logger log = Logger.getLogger(Migrator.class);

    private static final int ERROR_DIALOG_WIDTH = 250;

    private final SettingsModel settingsModel;
    private final ActionController actionController;
    private final DBConnection indexDatabase;
    private final ConnectionTester connectionTester;
    private final LegacyConfigParser parser;

    @Inject
    public Migrator(SettingsModel settingsModel, ActionController actionController, DBConnection indexDatabase, ConnectionTester connectionTester,
            LegacyConfigParser parser) {
        this.settingsModel = settingsModel;
        this.actionController = actionController;
        this.indexDatabase = indexDatabase;
        this.connectionTester = connectionTester;
        this.parser = parser;
    }


    /**
     * Checks if a previous version's configuration exists. If so, the user is informed and may choose to migrate.
     */
    public void triggerMigration() {
        // A MigrationFailedException thrown by readOldConfig, including WRONG_VERSION, is not
        // caught in this method.
        final Optional<LegacyClientConfig> oldClientSettings = parser.readOldConfig();

        final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
        // Migration is offered while an old config exists and none has been marked finished,
        // including when no settings exist yet.
        if (oldClientSettings.isPresent() && (connectionSettings == null || !connectionSettings.isMigrationFinished())) {
            final boolean userAgreedToMigration = getUserConfirmation();
            if (userAgreedToMigration) {
                migrateFromOldClient(oldClientSettings.get());
            }
        }
    }

    /**
     * Prompts the user if he wants to attempt the migration of the settings, file and folders of previous version.
     *
     */
    protected boolean getUserConfirmation() {
        final String migrationMsg = Labels.getLabel("migration.confirmation");
        return Dialogs.showConfirmationYesNo(migrationMsg);
    }

    /**
     * Replicates the settings and files of the old client.
     *
     * @param oldClientConfig The old client's settings as read by the LegacyConfigParser.
     */
    private void migrateFromOldClient(LegacyClientConfig oldClientConfig) {
        // Kept so that a MigrationFailedException restores the settings that were active before.
        final ConnectionSettings previousSettings = settingsModel.getConnectionSettings();
        try {
            // The old settings must be in the model before the dialog opens, because the dialog
            // edits and validates them.
            settingsModel.setConnectionSettings(oldClientConfig.getSettings());

            final SettingsCallbackImpl callback = showConfigDialog();
            // A declined dialog leaves the old client's settings in the model and does not mark
            // the migration finished.
            if (callback.isAccepted()) {
                final Map<String, String> folderInfo = oldClientConfig.getFolderInfo();
                // Order matters: paths are masked with the confirmed settings, the files are
                // copied, the index is built from the copies, and only then is the folder
                // selection shown.
                final Map<String, String> maskedFolderInfo = maskPaths(folderInfo);
                migrateFolders(maskedFolderInfo);
                synchronizeAndCreateIndices();
                // The selection dialog receives the unmasked remote paths.
                selectFoldersToSync(folderInfo);
                // Set only after every step has succeeded. A MigrationFailedException in any
                // earlier step leaves it unset.
                settingsModel.getConnectionSettings().setMigrationFinished(true);
            }
        } catch (MigrationFailedException e) {
            // Only MigrationFailedException triggers this restore.
            settingsModel.setConnectionSettings(previousSettings);

            log.error("Error while trying to migrate old client data.", e);
            if (e.getErrorCode() == MigrationFailedException.WRONG_VERSION) {
                Dialogs.showInfoSynchron(Labels.getLabel("migration.wrong_version"), ERROR_DIALOG_WIDTH);
            } else {
                Dialogs.showErrorSynchron(Labels.getLabel("migration.failure"), e);
            }
        }
    }

    /**
     * Displays the settings dialog so that the user may confirm their credentials and validate them against the
     * filesystem.
     */
    protected SettingsCallbackImpl showConfigDialog() {
        final SettingsCallbackImpl callback = new SettingsCallbackImpl();
        SettingsFormView.showSettingsForm(callback, true);
        return callback;
    }

    /**
     * Replaces the remote folder paths by their display paths on the CMIS server.
     *
     * @param folderInfo The map containing the old folder info.
     *
     */
    private Map<String, String> maskPaths(Map<String, String> folderInfo) {
        final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
        final Endpoint remoteEndpoint = connectionSettings.getRemoteEndpoint();

        try {
            final EndpointInterface remoteEndpointInterface = getEndpointInterface(remoteEndpoint);

            return folderInfo.entrySet()
                    .parallelStream()
                    .collect(Collectors.toMap(e -> remoteEndpointInterface.getDisplayPath(e.getKey()), Map.Entry::getValue));

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new MigrationFailedException("Could not mask folder paths", MigrationFailedException.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Copies the paths in a "folder to sync" list from the old format to the corresponding list
     * of the current client.
     *
     * @param oldFolderInfo The folders to copy from the old client.
     */
    protected void selectFoldersToSync(Map<String, String> oldFolderInfo) {
        final Set<String> foldersToSync = oldFolderInfo.keySet();

        final ConnectionSettings settings = settingsModel.getConnectionSettings();

        final Set<String> notSelectedPaths = getNotSelectedFoldersFromBrowseCMISDialog(foldersToSync, settings);

        // Stores the folders the user left unselected in the dialog.
        settings.setFoldersNotToSyncList(new ArrayList<>(notSelectedPaths));
    }

    /**
     * Displays the folder selection from the "configure sync" dialog pre-selected according to the old client's settings.
     *
     * @param foldersToSyncPaths The preselected folders.
     * @param settings Connection settings for the remote filesystem.
     * @return The user must confirm the selection before it is returned.
     */
    protected Set<String> getNotSelectedFoldersFromBrowseCMISDialog(Set<String> foldersToSyncPaths, ConnectionSettings settings) {
        // The browser edits copies of both sets and returns the given ones when it is cancelled.
        final Selection selection = new Selection(new HashSet<>(foldersToSyncPaths), new HashSet<>());

        return BrowseCMISController.requestNotSelectedFolders(selection, settings);
    }

    /**
     * Copies the old client's files to the new location as determined by the current client.
     *
     * @param oldFolderInfo The Map containing source path and destination paths of the local filesystem.
     */
    protected void migrateFolders(Map<String, String> oldFolderInfo) {
        final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
        final Endpoint localEndpoint = connectionSettings.getLocalEndpoint();
        final String localDir = localEndpoint.getDirectory();

        for (Map.Entry<String, String> entry : oldFolderInfo.entrySet()) {
            final String remoteFolderPath = entry.getKey();
            // The remote path is placed below the local sync root: root "/data/sync" with
            // "/home/ann/docs" gives "/data/sync/home/ann/docs".
            final Path path = Paths.get(localDir, remoteFolderPath);
            final Path parentPath = path.getParent();
            // Parent folders are created first. The result of mkdirs is not checked, so a failure
            // shows up during the copy.
            parentPath.toFile().mkdirs();

            final String localFolderPath = entry.getValue();
            final Path localPath = Paths.get(localFolderPath);

            try {
                // copyDirectory merges into an existing target and overwrites same-named files.
                // The first failure aborts the remaining folders.
                FileUtils.copyDirectory(localPath.toFile(), path.toFile());
            } catch (IOException e) {
                throw new MigrationFailedException("Unable to copy files", MigrationFailedException.UNKNOWN_ERROR, e);
            }
        }
    }

    /**
     * Creates the index entries for migrated files so as to avoid unnecessary indexing.
     */
    private void synchronizeAndCreateIndices() {
        // Existing entries are removed first, so the index holds only what the following run
        // produces.
        deleteAllIndices();
        try {
            final LinkedBlockingQueue<SyncObject> queue = new LinkedBlockingQueue<>();
            final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();

            final Endpoint remoteEndpoint = connectionSettings.getRemoteEndpoint();
            final EndpointInterface remoteEndpointInterface = getEndpointInterface(remoteEndpoint);
            // Both endpoints are connected before the task is built from them.
            remoteEndpointInterface.connect();

            final Endpoint localEndpoint = connectionSettings.getLocalEndpoint();
            final EndpointInterface localEndpointInterface = getEndpointInterface(localEndpoint);
            localEndpointInterface.connect();

            final SynchronizerTask synchronizerTask = new SynchronizerTask(actionController, queue, indexDatabase, localEndpointInterface,
                    remoteEndpointInterface, settingsModel, connectionTester);
            // Runs synchronously on this thread. The queue is read afterwards by createIndices.
            synchronizerTask.run();

            createIndices(queue, localEndpointInterface);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new MigrationFailedException("Unable to create indices for migrated files and folders",
                    MigrationFailedException.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Creates index entries based on the state of the migrated files.
     */
    private void createIndices(LinkedBlockingQueue<SyncObject> queue, EndpointInterface localEndpointInterface) {
        for (final SyncObject object : queue) {
            // Only objects from the local side with a positive server time get an entry.
            if (object.getSourceEndpoint().equals(localEndpointInterface) && object.getServerTime() > 0) {
                // The index time is the current time. The modification time is taken from the sync
                // object.
                final IndexEntry entry = new IndexEntry(new Date(), new Date(object.getModificationDate()), object.getName(),
                        object.getServerObjectId(), object.getCheckSum());
                indexDatabase.writeIndexEntry(entry);
            }
        }
    }

    /**
     * Removes all index entries.
     */
    private void deleteAllIndices() {
        indexDatabase.deleteIndexEntriesWithPrefix("");

    }

    /**
     * Returns a endpoint interface implementation object representing the configured local/remote endpoint (whichever was provided
     * as a parameter).
     */
    protected EndpointInterface getEndpointInterface(final Endpoint endpoint) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();

        final ProxySettings proxySettings = connectionSettings.getProxySettings();
        final ProxyAuthenticationCredentials authenticationCredentials = proxySettings.getAuthenticationCredentials();

        // The endpoint type holds a fully qualified factory class name, which is created by
        // reflection and needs a public no-argument constructor.
        final EndpointFactory endpointFactory = (EndpointFactory) Class.forName(endpoint.getType()).newInstance();
        // The proxy credentials are passed to local and remote endpoints alike.
        return endpointFactory.createInstance(endpoint, authenticationCredentials);
    }
}
