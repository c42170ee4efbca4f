/*
 * Backs the settings form with JavaFX properties. The constructor fills them from the live
 * ConnectionSettings when they exist, the view binds to them, and saveConnectionSettings writes
 * them back through copySettingsTo before saving. testConnection runs the same copySettingsTo on a
 * new default settings object, so a test never changes the live settings. The folders-to-sync list
 * is always read from the live settings, while the folders-not-to-sync list is held here as a
 * separate copy. With no live settings, loadConnectionSettings and saveConnectionSettings need
 * initConnectionSettingsWithDefaultValues first, since both read the live settings object
 * directly.
 */
package de.gartevan.calvasync.ui.viewmodel;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.logic.synchronizer.SyncManager;
import de.gartevan.calvasync.util.CMISConnection;
import de.gartevan.calvasync.util.LoginStatus;
import de.gartevan.calvasync.util.ProxyUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * View model of the settings form. It holds the form values as properties, filled from the live
 * settings when it is created, and writes them back on save.
 */
public class SettingsFormViewModel {

    private static final Logger log = Logger.getLogger(SettingsFormViewModel.class);

    /**
     * Prefix and suffix removed from the stored remote directory to get the short server name in
     * serverURL; only loadConnectionSettings uses them.
     */
    private static final String CMIS_PROTOCOL = "https://";
    private static final String CMIS_BROWSER_PATH = "/cmis/browser";

    private final SettingsModel settingsModel;
    private final Provider<SyncManager> syncManager;
    private final CMISConnection cmisConnection;

    private final StringProperty username = new SimpleStringProperty("");
    private final StringProperty password = new SimpleStringProperty("");
    /**
     * copySettingsTo writes only serverFullURL, so a change to this short form alone never reaches
     * the settings.
     */
    private final StringProperty serverURL = new SimpleStringProperty("");
    private final StringProperty serverFullURL = new SimpleStringProperty("");
    private final StringProperty repository = new SimpleStringProperty("");
    /**
     * Kept as text so the field can hold anything; copySettingsTo parses it and keeps the target's
     * old interval when it is not a whole number.
     */
    private final StringProperty syncInterval = new SimpleStringProperty("");
    private final StringProperty localBaseDir = new SimpleStringProperty("");
    private final ListProperty<String> blackList = new SimpleListProperty<>(FXCollections.observableArrayList());
    private final BooleanProperty useProxy = new SimpleBooleanProperty(false);
    private final BooleanProperty autoDetectProxy = new SimpleBooleanProperty(false);
    private final StringProperty proxyFullUrl = new SimpleStringProperty("");
    private final StringProperty proxyUsername = new SimpleStringProperty("");
    private final StringProperty proxyPassword = new SimpleStringProperty("");
    private final BooleanProperty useAzure = new SimpleBooleanProperty(false);
    private final StringProperty authority = new SimpleStringProperty("");
    private final StringProperty clientId = new SimpleStringProperty("");
    /**
     * A plain list rather than a property: loadConnectionSettings and the setter replace it, and
     * copySettingsTo writes a copy of it.
     */
    private List<String> foldersNotToSyncList = new ArrayList<>();

    @Inject
    public SettingsFormViewModel(final SettingsModel settingsModel, final Provider<SyncManager> syncManager,
            final CMISConnection cmisConnection) {
        this.settingsModel = settingsModel;
        this.syncManager = syncManager;
        this.cmisConnection = cmisConnection;
        // On a first start there are no settings yet, and every property keeps its empty or false
        // default.
        if (isConnectionSettingsInitialized()) {
            loadConnectionSettings();
        }
    }

    public boolean isConnectionSettingsInitialized() {
        return settingsModel.getConnectionSettings() != null;
    }

    /**
     * The properties are not refilled here; a later loadConnectionSettings copies the defaults
     * into them.
     */
    public void initConnectionSettingsWithDefaultValues() {
        settingsModel.setConnectionSettings(SettingsModel.createDefaultSettings());
    }

    /**
     * Copies the live settings into the properties. The remote directory is shown as the host
     * alone: "https://host/cmis/browser" gives "host".
     */
    public void loadConnectionSettings() {
        final ConnectionSettings settings = settingsModel.getConnectionSettings();
        final Endpoint remote = settings.getRemoteEndpoint();
        final String directory = StringUtils.defaultString(remote.getDirectory());
        username.set(StringUtils.defaultString(remote.getUser()));
        password.set(StringUtils.defaultString(remote.getPassword()));
        serverURL.set(StringUtils.removeEnd(StringUtils.removeStart(directory, CMIS_PROTOCOL), CMIS_BROWSER_PATH));
        serverFullURL.set(directory);
        repository.set(StringUtils.defaultString(remote.getRepository()));
        // A null flag counts as false.
        useAzure.set(Boolean.TRUE.equals(remote.getUseAzure()));
        authority.set(StringUtils.defaultString(remote.getAuthority()));
        clientId.set(StringUtils.defaultString(remote.getClientId()));
        syncInterval.set(Long.toString(settings.getSyncinterval()));
        localBaseDir.set(StringUtils.defaultString(settings.getLocalEndpoint().getDirectory()));
        // The blacklist is copied into a new observable list, so edits in the form leave the live
        // list alone until copySettingsTo writes it back.
        blackList.set(FXCollections.observableArrayList(settings.getBlacklist()));

        // Missing proxy settings are shown as the defaults; the live settings themselves stay
        // without proxy settings here.
        final ProxySettings proxy = settings.getProxySettings() != null ? settings.getProxySettings()
                : SettingsModel.createDefaultProxySettings();
        useProxy.set(proxy.isUseProxy());
        autoDetectProxy.set(proxy.isAutodetect());
        proxyFullUrl.set(StringUtils.defaultString(proxy.getUrl()));
        final ProxyAuthenticationCredentials cred = proxy.getAuthenticationCredentials();
        proxyUsername.set(cred != null ? StringUtils.defaultString(cred.getUser()) : "");
        proxyPassword.set(cred != null ? cred.getPassword() : "");

        // Copied so that the form's list and the live list are separate objects.
        foldersNotToSyncList = settings.getFoldersNotToSyncList() != null
                ? new ArrayList<>(settings.getFoldersNotToSyncList()) : new ArrayList<>();
    }

    /**
     * Creates the chosen local folder; the sync manager also resets the index when the folder
     * differs from the indexed one.
     */
    public void ensureLocalBaseDirExists() {
        // Passes the directory as it stands in the form, which may not have been saved yet.
        syncManager.get().ensureLocalBaseDirExists(localBaseDir.get());
    }

    /**
     * Writes the form values into the live settings and saves them with backup.
     */
    public void saveConnectionSettings() {
        // The form values go into the live object in place, so the in-memory settings hold them
        // from here on, before they are written out.
        copySettingsTo(settingsModel.getConnectionSettings());
        settingsModel.saveSettingsBackupped();
    }

    /**
     * Tests a connection with the form's values. Any failure gives false.
     */
    public Boolean testConnection() {
        try {
            // A new default object takes the form values, so nothing typed during a test reaches
            // the live settings.
            final ConnectionSettings settings = SettingsModel.createDefaultSettings();
            copySettingsTo(settings);
            ProxyUtil.installProxySettings(settings);
            final Endpoint remote = settings.getRemoteEndpoint();
            // No null check is needed: copySettingsTo has just created the proxy settings and
            // their credentials if they were missing.
            final ProxyAuthenticationCredentials cred = settings.getProxySettings().getAuthenticationCredentials();
            // A new session is always opened, never the cached one; with Azure on, this can block
            // for an interactive browser login.
            final Session session = cmisConnection.createNewSession(remote.getUser(), remote.getPassword(),
                    remote.getDirectory(), remote.getRepository(), cred.getUser(), cred.getPassword(),
                    remote.getUseAzure(), remote.getAuthority(), remote.getClientId());
            // Any exception from this call, like one from opening the session, makes the test
            // return false.
            session.getRepositoryInfo();
            return true;
        } catch (final Exception e) {
            log.warn("Connection test failed.", e);
            // A rejected test login must not mark the saved settings as failed; the form shows
            // the error itself.
            LoginStatus.setLoginSuccessful();
            return false;
        }
    }

    /**
     * Copies the form values into the target. The folders-to-sync list is taken from the live
     * settings, where the folder browser stores it, so no stale copy is written back.
     */
    public void copySettingsTo(final ConnectionSettings target) {
        // The target needs its remote and local endpoints; the proxy settings and their
        // credentials are created below when missing.
        final Endpoint remote = target.getRemoteEndpoint();
        remote.setUser(username.get());
        remote.setPassword(password.get());
        remote.setDirectory(serverFullURL.get());
        remote.setRepository(repository.get());
        remote.setUseAzure(useAzure.get());
        remote.setAuthority(authority.get());
        remote.setClientId(clientId.get());
        target.getLocalEndpoint().setDirectory(localBaseDir.get());
        try {
            // Example: "15" is stored as 15, while "15 min" throws, is logged and leaves the
            // target's previous interval (the default one in testConnection).
            target.setSyncinterval(Long.parseLong(syncInterval.get()));
        } catch (final NumberFormatException e) {
            log.warn("Invalid sync interval " + syncInterval.get() + " not taken over.");
        }
        target.setBlacklist(new ArrayList<>(blackList.get()));

        if (target.getProxySettings() == null) {
            target.setProxySettings(SettingsModel.createDefaultProxySettings());
        }
        final ProxySettings proxy = target.getProxySettings();
        proxy.setUseProxy(useProxy.get());
        proxy.setAutodetect(autoDetectProxy.get());
        proxy.setUrl(proxyFullUrl.get());
        if (proxy.getAuthenticationCredentials() == null) {
            proxy.setAuthenticationCredentials(SettingsModel.createDefaultProxyAuthenticationCredentials());
        }
        proxy.getAuthenticationCredentials().setUser(proxyUsername.get());
        proxy.getAuthenticationCredentials().setPassword(proxyPassword.get());

        // Both lists are written as copies. getFoldersToSyncList hands back the live list itself,
        // so without the copy the target and the live settings would share one list.
        target.setFoldersNotToSyncList(new ArrayList<>(foldersNotToSyncList));
        target.setFoldersToSyncList(new ArrayList<>(getFoldersToSyncList()));
    }

    /**
     * Adds a name pattern to the ignore list; empty and duplicate patterns are skipped.
     */
    public void addFilter(final String pattern) {
        // isNotBlank turns away null, "" and whitespace-only text. The duplicate check is exact
        // and case-sensitive, so "*.tmp" and "*.TMP" are both kept.
        if (StringUtils.isNotBlank(pattern) && !blackList.contains(pattern)) {
            blackList.add(pattern);
        }
    }

    public void removeFilter(final int index) {
        // An index out of range is ignored, for example -1 when no row is selected.
        if (index >= 0 && index < blackList.size()) {
            blackList.remove(index);
        }
    }

    /**
     * The live list, as the folder browser last stored it.
     */
    public List<String> getFoldersToSyncList() {
        // Gives the live list itself, not a copy, so changes to it change the live settings. With
        // no settings or no list it gives a new empty list, and changes to that one are lost.
        final ConnectionSettings settings = settingsModel.getConnectionSettings();
        if (settings == null || settings.getFoldersToSyncList() == null) {
            return new ArrayList<>();
        }
        return settings.getFoldersToSyncList();
    }

    public List<String> getFoldersNotToSyncList() {
        return foldersNotToSyncList;
    }

    /**
     * Keeps the list passed in, not a copy; copySettingsTo copies it on write.
     */
    public void setFoldersNotToSyncList(final List<String> foldersNotToSyncList) {
        this.foldersNotToSyncList = foldersNotToSyncList;
    }

    /**
     * The getters return the properties themselves so the view can bind to them in both
     * directions; the setters only set the value.
     */
    public StringProperty getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username.set(username);
    }

    public StringProperty getPassword() {
        return password;
    }

    public StringProperty getServerURL() {
        return serverURL;
    }

    public StringProperty getServerFullURL() {
        return serverFullURL;
    }

    public StringProperty getRepository() {
        return repository;
    }

    public StringProperty getSyncInterval() {
        return syncInterval;
    }

    public StringProperty getLocalBaseDir() {
        return localBaseDir;
    }

    public ListProperty<String> getBlackList() {
        return blackList;
    }

    public BooleanProperty getUseProxy() {
        return useProxy;
    }

    public BooleanProperty getAutoDetectProxy() {
        return autoDetectProxy;
    }

    public StringProperty getProxyFullUrl() {
        return proxyFullUrl;
    }

    public StringProperty getProxyUsername() {
        return proxyUsername;
    }

    public StringProperty getProxyPassword() {
        return proxyPassword;
    }

    public BooleanProperty getUseAzure() {
        return useAzure;
    }

    public void setUseAzure(final boolean useAzure) {
        this.useAzure.set(useAzure);
    }

    public StringProperty getAuthority() {
        return authority;
    }

    public void setAuthority(final String authority) {
        this.authority.set(authority);
    }

    public StringProperty getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId.set(clientId);
    }
}
