package de.gartevan.calvasync.migration;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.controllers.NamechangeController;
import de.gartevan.calvasync.util.CMISConnection;
import de.gartevan.calvasync.util.exceptions.IAMLoginFailedException;
import de.gartevan.calvasync.util.os.OSHandlerInterface;
import de.gartevan.calvasync.util.os.OSInfo;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.log4j.Logger;

/**
 * Brings settings saved by an older version up to date. Each ticket applies only when the version
 * stored in the settings is older than the version the ticket is given; a missing version counts as
 * the oldest. The caller stamps the running version afterwards, so every ticket runs once.
 */
public class VersionUpdater {
    private static final Logger log = Logger.getLogger(VersionUpdater.class);

    private static final String NAMECHANGE_VIEW = "/view/NamechangeDialog.fxml";

    private final ConnectionSettings settings;

    public VersionUpdater(final ConnectionSettings settings) {
        this.settings = settings;
    }

    /**
     * Turns the old "folders not to sync" selection into the "folders to sync" list. Without a
     * server connection Migration works without a session.
     */
    public void ticketPL1PB3680(final String version) {
        if (!isOlderThan(version)) {
            return;
        }
        log.info("Updating settings to " + version + ": folders to sync from folders not to sync.");
        final Endpoint remoteEndpoint = settings.getRemoteEndpoint();
        try {
            new Migration(openSession(remoteEndpoint), settings, remoteEndpoint).migrate();
        } catch (final RuntimeException e) {
            // The old lists stay as they are; the user can still choose the folders in the
            // settings form.
            log.error("Could not convert the folders not to sync into folders to sync.", e);
        }
    }

    /**
     * Gives settings saved without proxy credentials empty ones, so they can be saved again.
     */
    public void ticketPL1PB4950(final String version) {
        final ProxySettings proxySettings = settings.getProxySettings();
        if (isOlderThan(version) && proxySettings.getAuthenticationCredentials() == null) {
            log.info("Updating settings to " + version + ": empty proxy credentials.");
            proxySettings.setAuthenticationCredentials(SettingsModel.createDefaultProxyAuthenticationCredentials());
        }
    }

    /**
     * The name change: renames the old links and shows the name-change notice.
     */
    public void ticketPL1PB8020(final String version) {
        if (!isOlderThan(version)) {
            return;
        }
        log.info("Updating settings to " + version + ": name change.");
        final OSHandlerInterface osHandler = OSInfo.getOSHandler();
        osHandler.replaceDesktopLink("calvaSync.lnk", "BFMSync.lnk");
        osHandler.replaceStartMenuLink("calvaSync.lnk", "BFMSync.lnk");
        showNamechangeNotice();
    }

    /**
     * Returns null when no session can be opened.
     */
    private Session openSession(final Endpoint remoteEndpoint) {
        final ProxyAuthenticationCredentials credentials = settings.getProxySettings().getAuthenticationCredentials();
        final String proxyUser = credentials == null ? null : credentials.getUser();
        final String proxyPassword = credentials == null ? null : credentials.getPassword();
        try {
            return DependencyInjector.getInstance(CMISConnection.class).getSession(remoteEndpoint.getUser(),
                    remoteEndpoint.getPassword(), remoteEndpoint.getDirectory(), remoteEndpoint.getRepository(), false,
                    proxyUser, proxyPassword, Boolean.TRUE.equals(remoteEndpoint.getUseAzure()),
                    remoteEndpoint.getAuthority(), remoteEndpoint.getClientId());
        } catch (final IAMLoginFailedException | RuntimeException e) {
            log.warn("No connection to the server, folders are converted without it.", e);
            return null;
        }
    }

    /**
     * Blocks until the notice is closed. A notice that cannot be shown is only logged.
     */
    private void showNamechangeNotice() {
        try {
            final FXMLLoader loader = Dialogs.createLoader(NAMECHANGE_VIEW);
            final Parent root = loader.load();
            final Stage stage = Dialogs.initStage(Labels.getLabel("versionupdater.namechange.title"), null, root);
            stage.setResizable(false);
            final NamechangeController controller = loader.getController();
            controller.start(stage);
        } catch (final Exception e) {
            log.error("Could not show the name change notice.", e);
        }
    }

    /**
     * Compares the stored version with the given one part by part as numbers ("4.10.0" is newer
     * than "4.9.1"); missing parts count as 0 and a suffix such as "-SNAPSHOT" is ignored.
     */
    private boolean isOlderThan(final String version) {
        final String stored = settings.getVersion();
        if (stored == null || stored.isEmpty()) {
            return true;
        }
        final String[] storedParts = stored.split("\\.");
        final String[] givenParts = version.split("\\.");
        for (int i = 0; i < Math.max(storedParts.length, givenParts.length); i++) {
            final int difference = Long.compare(number(storedParts, i), number(givenParts, i));
            if (difference != 0) {
                return difference < 0;
            }
        }
        return false;
    }

    /**
     * The leading digits of the part at the index, 0 when there are none.
     */
    private static long number(final String[] parts, final int index) {
        if (index >= parts.length) {
            return 0;
        }
        final String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
