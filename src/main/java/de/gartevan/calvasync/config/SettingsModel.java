package de.gartevan.calvasync.config;

import de.gartevan.calvasync.config.exceptions.LoadSettingsException;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.security.CalvaSyncPasswordEncryption;
import de.gartevan.calvasync.security.PasswordHandlerFactory;
import de.gartevan.calvasync.security.PasswordHandlerInterface;
import de.gartevan.calvasync.security.ProxyPasswordEncryption;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.Version;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Singleton;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The Class SettingsModel.
 */
@Singleton
@XmlRootElement(name = "calvasync-config")
public class SettingsModel {

    private static final Logger log = Logger.getLogger(SettingsModel.class);


    // A syncInterval outside of (0, SYNC_INTERVAL_MAX] is reset to
    // SYNC_INTERVAL_MIN; new settings use SYNC_INTERVAL_DEFAULT
    private static final long SYNC_INTERVAL_MIN = 1L;

    private static final long SYNC_INTERVAL_DEFAULT = 5L;

    private static final long SYNC_INTERVAL_MAX = 1500L;

    /**
     * Main configuration file, resolved under Constants.CONFIG_PATH.
     */
    static final Path DEFAULT_CONFIG_FILE_PATH = Paths.get(Constants.CONFIG_PATH, "settings.xml");

    /**
     * Backup file in the same folder; saveSettingsBackupped writes here first.
     */
    static final Path DEFAULT_BACKUP_CONFIG_FILE_PATH = Paths.get(Constants.CONFIG_PATH, "settings_bak.xml");

    /**
     * Creates the default settings and returns them.
     * 
     * @return the default connection settings object
     */
    public static ConnectionSettings createDefaultSettings() {
        final ConnectionSettings defaultSettings = new ConnectionSettings();
        defaultSettings.setVersion(new Version().getVersion());
        defaultSettings.setId("default");
        defaultSettings.setSyncinterval(SYNC_INTERVAL_DEFAULT);

        // Wrapped in an ArrayList because the fixed-size list from Arrays.asList could not be
        // added to or removed from later.
        defaultSettings.setBlacklist(new ArrayList<>(Arrays.asList(".*", ".DS_Store", "Thumbs.db", "inbox", ".Outlook-Anhaenge", "*.", "*.tmp", "*.temp", "~*",
            "*.lck", "*.lock")));

        defaultSettings.setIndexBaseDir(Constants.BASE_SYNC_DIR);
        defaultSettings.setSynchronizeHidden(false);
        defaultSettings.setLocalEndpoint(SettingsModel.createDefaultLocalEndpoint());
        defaultSettings.setRemoteEndpoint(SettingsModel.createDefaultRemoteEndpoint());

        // Default folders not to synchronize.
        List<String> folderList = new ArrayList<>();
        folderList.add("/workspace");

        defaultSettings.setFoldersNotToSyncList(folderList);

        // Default folders to synchronize; shouldObjectBeSynchronized selects from this list.
        List<String> foldersToSyncList = new ArrayList<>();
        foldersToSyncList.add("/home");

        defaultSettings.setFoldersToSyncList(foldersToSyncList);

        defaultSettings.setProxySettings(SettingsModel.createDefaultProxySettings());

        return defaultSettings;
    }


    /**
     * Creates the default remote endpoint.
     * 
     * @return the default remote endpoint
     */
    public static Endpoint createDefaultRemoteEndpoint() {
        final Endpoint remoteEndpoint = new Endpoint();
        remoteEndpoint.setType("de.gartevan.calvasync.logic.endpoints.cmis.CMISEndpointFactory");
        remoteEndpoint.setDirectory("https://cmis-host.example/cmis/browser");
        remoteEndpoint.setRepository("default");
        remoteEndpoint.setUser("");
        remoteEndpoint.setPassword("");
        remoteEndpoint.setSubdirectory("");
        remoteEndpoint.setUseAzure(false);
        remoteEndpoint.setAuthority("");
        remoteEndpoint.setClientId("");

        return remoteEndpoint;
    }


    /**
     * Creates the default local endpoint.
     * 
     * @return the default local endpoint
     */
    public static Endpoint createDefaultLocalEndpoint() {
        final Endpoint localEndpoint = new Endpoint();
        localEndpoint.setType("de.gartevan.calvasync.logic.endpoints.file.FileEndpointFactory");
        localEndpoint.setDirectory(Constants.BASE_SYNC_DIR);

        return localEndpoint;
    }


    /**
     * Creates the default proxy settings.
     *
     * @return the proxy settings
     */
    public static ProxySettings createDefaultProxySettings() {
        final ProxySettings proxySettings = new ProxySettings();
        proxySettings.setUseProxy(false);
        proxySettings.setAutodetect(false);
        proxySettings.setUrl("");
        proxySettings.setAuthenticationCredentials(createDefaultProxyAuthenticationCredentials());

        return proxySettings;
    }


    /**
     * Creates the default proxy authentication credentials.
     *
     * @return the default proxy authentication credentials
     */
    public static ProxyAuthenticationCredentials createDefaultProxyAuthenticationCredentials() {
        final ProxyAuthenticationCredentials authCred = new ProxyAuthenticationCredentials();
        authCred.setUser("");
        authCred.setPassword("");

        return authCred;
    }


    /**
     * Unmarshalls xmlstream and initializes the settings and its passwords.
     *
     * @param stream the stream which contains the xml data.
     * @throws JAXBException if the stream could not be read.
     */
    private void readFromStream(final InputStream stream) throws JAXBException {
        final JAXBContext context = JAXBContext.newInstance(SettingsModel.class);
        final Unmarshaller um = context.createUnmarshaller();

        log.info(um.getClass().getName());

        // Only the connection settings of the unmarshalled model are kept; setConnectionSettings
        // also resets an out-of-range sync interval.
        final SettingsModel newmodel = (SettingsModel) um.unmarshal(stream);
        this.setConnectionSettings(newmodel.getConnectionSettings());

        // decrypt password
        final PasswordHandlerInterface passwordHandler = PasswordHandlerFactory.createPasswordHandler(new CalvaSyncPasswordEncryption());

        log.info("PasswordHandler is " + passwordHandler);
        // Logged before decryption, and the toString methods mask passwords.
        log.info("ConnectionSettings is " + connectionSettings);

        final Endpoint remoteEndpoint = this.connectionSettings.getRemoteEndpoint();

        log.info("RemoteEndpoint is " + remoteEndpoint);

        // The remote password is always decrypted on load, so this instance holds plaintext from
        // here on.
        final String decryptedPassword = passwordHandler.decryptPassword(remoteEndpoint.getPassword());
        remoteEndpoint.setPassword(decryptedPassword);

        final ProxySettings proxySettings = this.connectionSettings.getProxySettings();
        final ProxyAuthenticationCredentials proxyAuthCred = proxySettings.getAuthenticationCredentials();

        // Must use the same condition as writeToStream; otherwise a plaintext password would be
        // decrypted, or an encrypted one kept as plaintext.
        if (proxySettings.isUseProxy() && !proxySettings.isAutodetect() && StringUtils.isNotEmpty(proxyAuthCred.getPassword())) {
            // decrypt proxy password
            final String decryptedProxyPassword = PasswordHandlerFactory.createPasswordHandler(new ProxyPasswordEncryption())
                .decryptPassword(proxyAuthCred.getPassword());
            proxyAuthCred.setPassword(decryptedProxyPassword);
        }
    }


    /**
     * Marshalls this config instance and writes into the passed stream.
     *
     * @param stream the stream
     * @throws JAXBException the JAXB exception
     * @throws IOException if the buffered content cannot be written when the stream is closed
     */
    private void writeToStream(final OutputStream stream) throws JAXBException, IOException {
        final JAXBContext context = JAXBContext.newInstance(SettingsModel.class);
        final BufferedOutputStream outputStream = new BufferedOutputStream(stream);

        final Marshaller m = context.createMarshaller();
        try {
            // A rejected property is only logged; the file is then written unformatted.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        } catch (final PropertyException e) {
            log.error("Problems with incorrect Property", e);
        }
        final Unmarshaller um = context.createUnmarshaller();

        // Passwords are encrypted on a copy, so the passwords held by this
        // instance stay decrypted
        final SettingsModel copiedSettings = copySettings(m, um);

        // Read from this instance, which holds the plaintext; only the copy receives the encrypted
        // value.
        final String decryptedPassword = this.connectionSettings.getRemoteEndpoint().getPassword();
        final String encryptedPassword = PasswordHandlerFactory.createPasswordHandler(new CalvaSyncPasswordEncryption()).encryptPassword(decryptedPassword);
        copiedSettings.getConnectionSettings().getRemoteEndpoint().setPassword(encryptedPassword);

        final ProxySettings copiedProxySettings = copiedSettings.getConnectionSettings().getProxySettings();
        final ProxyAuthenticationCredentials proxyAuthCred = copiedProxySettings.getAuthenticationCredentials();
        final String decryptedProxyPassword = proxyAuthCred.getPassword();

        // Same condition as readFromStream, checked on the copy.
        if (copiedProxySettings.isUseProxy() && !copiedProxySettings.isAutodetect() && StringUtils.isNotEmpty(proxyAuthCred.getPassword())) {
            // encrypt proxy password
            final String encryptedProxyPassword = PasswordHandlerFactory.createPasswordHandler(new ProxyPasswordEncryption())
                .encryptPassword(decryptedProxyPassword);
            proxyAuthCred.setPassword(encryptedProxyPassword);
        }

        m.marshal(copiedSettings, outputStream);
        try {
            // Closing the buffer flushes it and also closes the passed stream. A failed flush is
            // rethrown, so saveSettings reports the file as not written.
            outputStream.close();
        } catch (final IOException e) {
            log.error("Error while closing BufferedOutputStream:", e);
            throw e;
        }

    }


    /**
     * Copy settings. Creates a deep copy.
     *
     * @param m the marshaller
     * @param um the unmarshaller
     * @return the copied settings
     * @throws JAXBException the JAXB exception
     */
    private SettingsModel copySettings(final Marshaller m, final Unmarshaller um) throws JAXBException {
        // Marshalling and unmarshalling again gives a deep copy of everything JAXB maps; anything
        // not mapped to XML is not copied.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        m.marshal(this, bos);
        final ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

        return (SettingsModel) um.unmarshal(bis);
    }

    /** The connection settings. */
    private ConnectionSettings connectionSettings = null;


    /**
     * Gets the connection settings.
     *
     * @return the connection settings
     */
    @XmlElement(name = "connectionSettings")
    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }


    /**
     * Sets the connection settings.
     *
     * @param value the new connection settings
     */
    public void setConnectionSettings(final ConnectionSettings value) {
        // The value must not be null; it is dereferenced for the range check right away.
        this.connectionSettings = value;

        // reset settings if syncInterval out of range
        if (this.connectionSettings.getSyncinterval() <= 0 || this.connectionSettings.getSyncinterval() > SYNC_INTERVAL_MAX) {
            // Example: 0 or 1501 becomes 1, while 1500 stays 1500.
            this.connectionSettings.setSyncinterval(SYNC_INTERVAL_MIN);
        }
    }


    /**
     * Saves the settings data to the default configuration file.
     */
    public void saveSettings() {
        saveSettings(DEFAULT_CONFIG_FILE_PATH);
    }


    /**
     * Saves the settings data into the passed settings file.
     * 
     * @param configFilePath The path to which the configuration file is saved.
     * @return true if the file was written completely.
     */
    public boolean saveSettings(final Path configFilePath) {
        final File file = configFilePath.toFile();
        try {
            if (!file.exists()) {
                // Creates missing parent folders so a first save can succeed.
                file.getParentFile().mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(configFilePath.toFile())) {
                writeToStream(fos);
            }

            log.info(SettingsModel.class.getSimpleName() + ": configuration file " + configFilePath + " is stored.");
            return true;

        } catch (final IOException | JAXBException e) {
            // Failures are shown to the user and not rethrown; the result tells callers whether
            // the file was written.
            Dialogs.showExceptionAsynchron(Labels.getLabel("calvasyncapp.error.could.not.write.config") + " " + configFilePath, e);
            return false;
        }
    }


    /**
     * Saves the settings data to the main settings as well as the backup settings file.
     */
    public void saveSettingsBackupped() {
        saveSettingsBackupped(DEFAULT_CONFIG_FILE_PATH, DEFAULT_BACKUP_CONFIG_FILE_PATH);
    }


    /**
     * Saves the settings data to the passed settings file as well as its backup file.
     * 
     * @param configFilePath The path to which the configuration file is saved.
     * @param backupConfigFilePath The path to which the backup file is saved.
     */
    public void saveSettingsBackupped(final Path configFilePath, final Path backupConfigFilePath) {

        // The new content goes to the backup path first and is then copied onto the main path, so
        // both files match after success. If writing fails, the main file is left as it is.
        if (saveSettings(backupConfigFilePath)) {
            copyBackup(configFilePath, backupConfigFilePath);
        }

        log.info(SettingsModel.class.getSimpleName() + ": configuration file " + configFilePath + " is saved.");
    }


    /**
     * Copies the backup file onto the main configuration file. Opening the output stream truncates
     * the main file before the copy starts.
     */
    private void copyBackup(final Path configFilePath, final Path backupConfigFilePath) {
        final File file = configFilePath.toFile();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        try (FileOutputStream fos = new FileOutputStream(configFilePath.toFile())) {
            Files.copy(backupConfigFilePath, fos);
        } catch (final IOException e) {
            log.warn("Backup could not be saved to Settings file", e);
        }
    }


    public void loadSettings() {
        loadSettings(DEFAULT_CONFIG_FILE_PATH, DEFAULT_BACKUP_CONFIG_FILE_PATH);
    }


    /**
     * A missing or unreadable main file raises an IOException or JAXBException and falls back to
     * the backup.
     */
    public void loadSettings(final Path configFilePath, final Path backupConfigFilePath) {
        log.info("Reading configuration ..." + configFilePath);

        try (FileInputStream fis = new FileInputStream(configFilePath.toFile())) {
            readFromStream(fis);

        } catch (final JAXBException | IOException e) {
            log.warn("No valid configuration available, trying to fetch backup", e);
            loadBackupSettings(configFilePath, backupConfigFilePath);
        }

    }


    /**
     * Restores the main file from the backup, then loads the backup.
     */
    private void loadBackupSettings(final Path configFilePath, final Path backupConfigFilePath) {
        log.info("Trying to copy backup ...");

        try (FileInputStream fis = new FileInputStream(backupConfigFilePath.toFile())) {
            // The backup is copied before it is parsed, so it reaches the main path even if it
            // then fails to load.
            copyBackup(configFilePath, backupConfigFilePath);
            readFromStream(fis);
        } catch (final JAXBException | IOException e) {
            log.warn("No valid backup found", e);
            // The method declares no checked exception, so LoadSettingsException is unchecked and
            // reaches the callers of loadSettings.
            throw new LoadSettingsException(e);
        }
    }
}
