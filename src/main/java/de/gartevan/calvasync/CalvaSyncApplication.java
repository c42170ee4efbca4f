/*
 * Starts the desktop sync client and keeps it running as a tray application. The static main
 * prepares the process: stderr goes to a log file, console logging is optional, a proxy system
 * property is set and the registry version is updated, and then JavaFX is launched. JavaFX then
 * calls init, which gets the collaborators from the dependency injector, and then start, which
 * runs these steps in order: single-instance check, loading settings (falling back to migration
 * and the settings dialog), proxy installation, endpoint connection, action window and tray icon,
 * and finally the sync start. The primary stage is never shown and only owns the other windows.
 * Implicit exit is off, so the process ends only through Platform.exit, after which stop shuts
 * down the sync manager and tray.
 */
package de.gartevan.calvasync;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsCallbackImpl;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.config.exceptions.LoadSettingsException;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointFactory;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.synchronizer.SyncManager;
import de.gartevan.calvasync.logic.synchronizer.SyncStatusServer;
import de.gartevan.calvasync.migration.MigrationFailedException;
import de.gartevan.calvasync.migration.Migrator;
import de.gartevan.calvasync.migration.VersionUpdater;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.IconProvider;
import de.gartevan.calvasync.ui.icon.TrayHandler;
import de.gartevan.calvasync.ui.view.ActionContextMenu;
import de.gartevan.calvasync.ui.view.ActionWindowView;
import de.gartevan.calvasync.ui.view.SettingsFormView;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.ProxyUtil;
import de.gartevan.calvasync.util.StarterUtil;
import de.gartevan.calvasync.util.Version;
import de.gartevan.calvasync.util.WindowsRegistry;
import de.gartevan.calvasync.util.os.OSHandlerInterface;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Arrays;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.SwingUtilities;

import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;

/**
 * This class initializes the main stage as well as the tray icon for the whole
 * application.
 */
public class CalvaSyncApplication extends Application {

    private static final Logger log = Logger.getLogger(CalvaSyncApplication.class);

    /**
     * Appended to the log after each initialization step that finishes.
     */
    private static final String COMPLETED = "completed!";

    /**
     * Width handed to the info dialog shown when another instance already holds the status port.
     */
    private static final int ALREADY_RUNNING_WINDOW_WIDTH = 320;

    /**
     * Invisible PrimaryStage
     */
    private Stage mainStage;

    /**
     * Handles the synchronization between the local and remote Filesystem
     */
    private SyncManager syncManager;

    /**
     * Offers all actions
     */
    private ActionController actionController;

    /**
     * Holds the connection/filter settings
     */
    private SettingsModel settingsModel;

    /**
     * Handles the icon in the tray of the operating system
     */
    private TrayHandler trayHandler;

    /**
     * Used at the end of start to preload file icons once everything else is running.
     */
    private IconProvider iconProvider;

    /**
     * Cleared by init when any injector lookup fails; initializeStage reads it and exits instead
     * of continuing with null collaborators.
     */
    private boolean initializationSucceeded = true;

    /**
     * Everything here runs before launch, so the stderr redirect also captures JavaFX start-up
     * errors, and the registry update happens even if the application later exits.
     */
    public static void main(final String[] args) throws UnsupportedEncodingException, FileNotFoundException {
        // setting truststore, required for local testing only, when developing using a non trusted server (ex: localhost).
        if ("developer".equalsIgnoreCase(System.getenv("CALVASYNC_PROFILE"))) {
            // Only when the CALVASYNC_PROFILE environment variable equals "developer", ignoring
            // case; otherwise the default trust handling is kept.
            StarterUtil.createAndInstallTrustManager();
        }

        // Redirect stderr output to file
        new File(Constants.CONFIG_PATH).mkdirs();
        // The config directory is created first, because FileOutputStream throws
        // FileNotFoundException when the parent directory is missing.
        final String logFileName = Constants.CONFIG_PATH + File.separator + "stderr.log";
        // The file is opened without append, so each start overwrites the previous stderr log;
        // autoflush writes each line out at once.
        System.setErr(new PrintStream(new FileOutputStream(logFileName), true, "UTF-8"));

        OSInfo.getOSHandler().setDockIconImage();

        // The flag must match StarterUtil.PARAM_LOGTOCONSOLE exactly, case included, anywhere in
        // the argument list.
        if (Arrays.stream(args).anyMatch(argument -> argument.equals(StarterUtil.PARAM_LOGTOCONSOLE))) {
            StarterUtil.setLogAppenderToStdout();
        }

        // Unblock the basic auth schemes for proxy tunneling.
        System.setProperty(ProxyUtil.PROP_HTTP_TUNNELING_DISABLESCHEMES, "");

        checkRegistryVersion();
        // Blocks until the JavaFX runtime ends, calling init, start and finally stop on a new
        // instance of this class.
        launch(args);
    }

    /**
     * Reads the DisplayVersion value of the per-user uninstall entry and writes the running
     * version there only when the two differ.
     */
    private static void checkRegistryVersion() {

        // Application specific vars
        final String path = "\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{fxApplication}}_is1";
        final String keyName = "DisplayVersion";

        // Registry specific vars
        final String currentUser = "HKEY_CURRENT_USER";

        // Any exception from the version lookup or the registry calls is logged and ignored, so
        // start-up never stops here.
        try {
            final Version version = new Version();
            final String currentVersion = version.getVersion();
            final String registryKey = currentUser + path;
            final String registryVersion = WindowsRegistry.getValue(registryKey, keyName);
            // A null registry value throws at this call and ends in the catch below, so nothing is
            // written in that case.
            if (!registryVersion.equals(currentVersion)) {
                WindowsRegistry.overwriteValue(registryKey, keyName, currentVersion);
            }
        } catch (final Exception e) {
            log.error("Error while reading pom!", e);
        }

    }

    @Override
    public void init() throws Exception {
        super.init();

        // Lookups run in this order; if one fails, the fields after it stay null, which is why
        // stop checks trayHandler for null.
        try {
            this.actionController = DependencyInjector.getInstance(ActionController.class);
            this.settingsModel = DependencyInjector.getInstance(SettingsModel.class);
            this.iconProvider = DependencyInjector.getInstance(IconProvider.class);
            this.trayHandler = DependencyInjector.getInstance(TrayHandler.class);
        } catch (final Exception e) {
            log.fatal("Cannot initialize application.", e);
            this.initializationSucceeded = false;
        }
    }

    @Override
    public void start(final Stage stage) {
        log.info("Initializing CalvaSyncApplication ...");

        // On false, initializeStage has already called Platform.exit.
        final boolean stageInitialized = initializeStage(stage);
        if (!stageInitialized) {
            return;
        }

        // LoadSettingsException reaches this point when the user cancels the settings dialog.
        try {
            loadSettings();
        } catch (final LoadSettingsException e) {
            log.fatal("Problem loading the settings, shutting down.", e);
            Platform.exit();

            return;
        }

        // Runs after settings are loaded, because it reads them, and before the sync manager
        // connects endpoints, so those connections use the proxy.
        ProxyUtil.installProxySettings(this.settingsModel.getConnectionSettings());

        // A false result means an error dialog was already shown and exit requested.
        if (!initializeSyncManager()) {
            return;
        }
        // The action window has to exist before the tray icon, because the tray click handler
        // toggles that window.
        initializeActionWindowController();
        // Syncing begins only after the endpoints are connected and the window and tray are set
        // up.
        this.syncManager.start();
        this.iconProvider.preLoadFileIcons();

        log.info("Finished initializing CalvaSyncApplication.");
    }

    /**
     * On the normal path, settings are loaded, updated, checked for completeness and tested with a
     * live connection. Any of the listed failures switches to the fallback: migration, then the
     * settings dialog when migration did not finish, then the config file is deleted and a
     * shortcut created.
     */
    private void loadSettings() {
        new Version();
        try {
            this.settingsModel.loadSettings();
            updateConfigurations();
            ensureCompleteSettings();
            testConnection();
        } catch (LoadSettingsException | InstantiationException | IllegalAccessException | ClassNotFoundException
                | CmisPermissionDeniedException e) {
            // Migration can fill the connection settings; when it marks migration finished, the
            // dialog below is skipped.
            migrateFromOldClient();
            final ConnectionSettings connectionSettings = this.settingsModel.getConnectionSettings();
            if (connectionSettings == null || !connectionSettings.isMigrationFinished()) {
                log.info("Unable to load settings, displaying settings dialog to user...", e);
                final SettingsCallbackImpl callback = new SettingsCallbackImpl();
                SettingsFormView.showSettingsForm(callback, true);

                // Cancelling here propagates to start, which logs the error and exits.
                if (!callback.isAccepted()) {
                    throw new LoadSettingsException("No settings were saved, cannot start");
                }
            }
            // Reached only in the fallback path, so deleting the explicit config file and creating
            // the shortcut never happen on a normal start.
            deleteExplicitConfigFile();
            // Depends on the local endpoint directory, which the settings now provide.
            createShortcut();
        }
    }

    /**
     * Applies the updater steps to the loaded connection settings in the order written, each with
     * its own version argument, then stamps the settings with the running version.
     */
    private void updateConfigurations() {
        final VersionUpdater updater = new VersionUpdater(this.settingsModel.getConnectionSettings());
        updater.ticketPL1PB3680("4.3.0");
        updater.ticketPL1PB4950("4.3.0");
        updater.ticketPL1PB8020("5.1.0");
        this.settingsModel.getConnectionSettings().setVersion(new Version().getVersion());

    }

    private void ensureCompleteSettings() {
        // A cancel in this dialog throws LoadSettingsException inside loadSettings' try block, so
        // it is caught there and the user goes through migration and possibly a second dialog.
        if (!this.settingsModel.getConnectionSettings().isComplete()) {
            final SettingsCallbackImpl callback = new SettingsCallbackImpl();
            SettingsFormView.showSettingsForm(callback, true);

            if (!callback.isAccepted()) {
                throw new LoadSettingsException("No settings were saved, cannot start");
            }
        }
    }

    /**
     * A failed migration is only logged; the caller then decides from the migration flag whether
     * to ask the user for settings.
     */
    private void migrateFromOldClient() {
        final Migrator migrator = DependencyInjector.getInstance(Migrator.class);
        try {
            migrator.triggerMigration();
        } catch (final MigrationFailedException mfe) {
            log.error("Could not migrate old client data. Continuing with empty settings.", mfe);
        }
    }

    private void deleteExplicitConfigFile() {
        try {
            // deleteIfExists means a missing file is not an error; other I/O errors are logged and
            // start-up continues.
            Files.deleteIfExists(Paths.get(Constants.EXPLICIT_CONFIG_FILE));
        } catch (final IOException e) {
            log.error("There was an error deleting the custom configuration file", e);
        }
    }

    private void initializeActionWindowController() {
        try {
            log.info("Starting actionViewController ...");
            final ActionWindowView actionViewController = initializeActionWindow();
            log.info(COMPLETED);
            initializeTrayIcon(actionViewController);
        } catch (final Exception e) {
            Dialogs.showErrorSynchron("Could not initialize ActionListView in tray :", e);
            Platform.exit();
        }
    }

    private boolean initializeSyncManager() {
        try {
            log.info("Starting SyncManager ...");
            this.syncManager = DependencyInjector.getInstance(SyncManager.class);
            // The local base directory is ensured before the endpoints connect.
            this.syncManager.ensureLocalBaseDirExists(getLocalBaseDir());
            this.syncManager.connectEndpoints();
            log.info(COMPLETED);

        } catch (final Exception e) {
            // Returns false so start skips the remaining steps; the dialog blocks until
            // acknowledged.
            Dialogs.showErrorSynchron("Could not initialize Synchronizer :", e);
            Platform.exit();
            return false;
        }
        return true;
    }

    private String getLocalBaseDir() {
        // Assumes the connection settings and their local endpoint are present, which loadSettings
        // ensures before this is called.
        return this.settingsModel.getConnectionSettings().getLocalEndpoint().getDirectory();
    }

    private void initializeTrayIcon(final ActionWindowView actionViewController) {
        log.info("Initializing tray icon...");
        // The listener is an AWT mouse listener, so it runs on the AWT event thread, and all
        // JavaFX work is passed to Platform.runLater.
        this.trayHandler.addAppToTray(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // Left click toggles the action window: it is shown when hidden and hidden
                    // when showing.
                    if (!actionViewController.isShowing()) {
                        Platform.runLater(actionViewController::show);
                    } else {
                        Platform.runLater(actionViewController::hide);
                    }
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    // The pointer position is read on the AWT thread at click time, before the
                    // menu is built on the JavaFX thread.
                    final Point mouseLocation = MouseInfo.getPointerInfo().getLocation();

                    Platform.runLater(() -> showMenuPopup(mouseLocation));
                }
            }
        }, this.actionController);
        log.info(COMPLETED);
    }

    /**
     * A JavaFX context menu needs an owner window, so a fully transparent helper stage owned by
     * the main stage is shown and the menu opens at the pointer position on it.
     */
    private void showMenuPopup(final Point mouseLocation) {
        // important: only use transparent layout
        final StackPane layout = new StackPane();
        // Alpha 0 makes the helper stage invisible; an opaque layout would show as a box behind
        // the menu.
        layout.setStyle("-fx-background-color: rgba(255, 255, 255, 0);");

        final Stage stage = Dialogs.initStage("", this.mainStage, layout);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.show();
        stage.toFront();

        final ContextMenu menu = createContextMenu();
        menu.show(stage, mouseLocation.getX(), mouseLocation.getY());
        // Both hide events close the helper stage, so it does not stay open after the menu closes.
        menu.setOnAutoHide(event -> Platform.runLater(stage::close));
        menu.setOnHidden(event -> Platform.runLater(stage::close));
    }

    private ContextMenu createContextMenu() {
        return DependencyInjector.getInstance(ActionContextMenu.class);
    }

    private boolean initializeStage(final Stage stage) {
        this.mainStage = stage;

        // set the main stage to be always on top because
        // some windows are shown on top of it.
        this.mainStage.setAlwaysOnTop(true);

        // With implicit exit off, closing the last window does not end the application, so every
        // failure path calls Platform.exit itself.
        Platform.setImplicitExit(false);

        // The instance check comes before the init flag, so a second instance shows the
        // already-running message even when its own init failed.
        if (isAnotherInstanceRunning()) {
            Dialogs.showInfoSynchron(Labels.getLabel("calvasyncapp.info.calvasync.already.running"),
                    ALREADY_RUNNING_WINDOW_WIDTH);
            log.fatal("Problem initializing stage, another instance is already running.");
            Platform.exit();

            return false;
        }

        if (!this.initializationSucceeded) {
            Platform.exit();

            return false;
        }

        return true;
    }

    /**
     * The remote endpoint type is a class name loaded by reflection; it needs a public no-argument
     * constructor and must implement EndpointFactory. The reflection exceptions, and a permission
     * denial from connect, send loadSettings into its fallback path.
     */
    private void testConnection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        final ConnectionSettings connectionSettings = this.settingsModel.getConnectionSettings();
        final Endpoint remoteEndpoint = connectionSettings.getRemoteEndpoint();
        final ProxySettings proxySettings = connectionSettings.getProxySettings();
        // Requires proxy settings to be present; the credentials may be handed on as they are.
        final ProxyAuthenticationCredentials authenticationCredentials = proxySettings.getAuthenticationCredentials();
        final EndpointFactory epf = (EndpointFactory) Class.forName(remoteEndpoint.getType()).newInstance();
        final EndpointInterface endpoint = epf.createInstance(remoteEndpoint, authenticationCredentials);
        endpoint.connect();
    }

    private void createShortcut() {
        final OSHandlerInterface osHandler = OSInfo.getOSHandler();

        final String localDir = getLocalBaseDir();
        final Path myFilesPath = Paths.get(localDir);

        try {
            final ProtectionDomain protectionDomain = CalvaSyncApplication.class.getProtectionDomain();
            final Path jarPath = Paths.get(protectionDomain.getCodeSource().getLocation().toURI());
            // The icon is looked for three levels above the code location, for example a jar at
            // /opt/app/lib/x/app.jar gives /opt/app. If the first file name is absent there, the
            // second is used without checking that it exists.
            Path iconPath = jarPath.getParent().getParent().getParent().resolve("BFMSync.ico");

            if (!iconPath.toFile().exists()) {
                iconPath = jarPath.getParent().getParent().getParent().resolve("calvaSync.ico");
            }

            osHandler.createShortcut("BFMSync", myFilesPath.toString(), iconPath.toString(),
                    "Acme Business Filemanager");

        } catch (final URISyntaxException e) {
            log.error("Unable to create shortcut!", e);
        }

    }

    private ActionWindowView initializeActionWindow() throws IOException {
        final ConnectionSettings connectionSettings = this.settingsModel.getConnectionSettings();
        // Checked here because the window is useless without settings, and an
        // IllegalStateException is caught by initializeActionWindowController.
        if (connectionSettings == null) {
            throw new IllegalStateException("ActionWindow could not be initialized without connection settings.");
        }

        log.info("loading GUI (ActionWindow) ...");

        final FXMLLoader loader = Dialogs.createLoader("/view/ActionWindow.fxml");
        // load must run before getController, which returns null until the FXML has been loaded.
        final AnchorPane page = loader.load();

        final Stage stage = Dialogs.initStage(Labels.getLabel("calvasyncapp.latest.activity"), this.mainStage, page);
        final Scene scene = stage.getScene();
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add("/style/actionwindow.css");

        // JavaFX only accepts initStyle before a stage is first shown; the window is built hidden
        // and only shown from the tray click handler.
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setWidth(ActionWindowView.getWindowWidth());
        stage.setHeight(ActionWindowView.getWindowHeight());

        // The controller doubles as the view handle that the tray handler shows and hides.
        return loader.getController();
    }

    /**
     * Tries to bind the port SyncStatusServer uses. A successful bind means the port is free, and
     * the socket is released at once so the server can bind it later. Any IOException, whatever
     * its cause, is treated as another instance running.
     */
    private boolean isAnotherInstanceRunning() {

        try (ServerSocket s = new ServerSocket(SyncStatusServer.getPortnumber())) {
            s.close();
            return false;

        } catch (final IOException e) {
            log.warn("Unable to open socket for SyncStatusServer.", e);
        }

        return true;
    }

    @Override
    public void stop() {
        log.info("====> Stopping CalvaSyncApplication ...");

        if (this.syncManager != null) {
            this.syncManager.shutdown();
        }

        if (this.trayHandler != null) {
            this.trayHandler.removeAppFromTray();
        }

        log.info("====> CalvaSyncApplication stopped.");
    }

    /**
     * Allows the collaborators that stop uses to be set without going through init and start.
     */
    protected void setTrayHandler(final TrayHandler trayHandler) {
        this.trayHandler = trayHandler;
    }

    protected void setSyncManager(final SyncManager syncManager) {
        this.syncManager = syncManager;
    }
}
