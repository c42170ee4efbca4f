/*
 * Round-trips SettingsModel through its XML settings file and backup file in a temporary
 * directory. The tests check that passwords are stored encrypted but read back plain, that a
 * broken settings file is restored from the backup, and that a failed backup write leaves the
 * settings file alone and shows an error dialog.
 */
package de.gartevan.calvasync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.calvasync.ui.FxTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsModelTest {

    @TempDir
    Path dir;

    @Test
    void savesEncryptedPasswordsAndLoadsThemPlain() throws Exception {
        final Path config = dir.resolve("settings.xml");
        final Path backup = dir.resolve("settings_bak.xml");
        final SettingsModel model = new SettingsModel();
        model.setConnectionSettings(SettingsModel.createDefaultSettings());
        model.getConnectionSettings().getRemoteEndpoint().setPassword("s3cret-remote");
        final ProxySettings proxy = model.getConnectionSettings().getProxySettings();
        proxy.setUseProxy(true);
        proxy.getAuthenticationCredentials().setUser("proxyuser");
        proxy.getAuthenticationCredentials().setPassword("s3cret-proxy");

        model.saveSettingsBackupped(config, backup);

        final String xml = Files.readString(config);
        // Neither password may appear in plain text in the written XML.
        assertFalse(xml.contains("s3cret-remote"));
        assertFalse(xml.contains("s3cret-proxy"));
        // The backup holds exactly the same XML as the settings file.
        assertEquals(xml, Files.readString(backup));
        // Saving must not replace the in-memory password with its encrypted form.
        assertEquals("s3cret-remote", model.getConnectionSettings().getRemoteEndpoint().getPassword());

        final SettingsModel loaded = new SettingsModel();
        loaded.loadSettings(config, backup);
        assertEquals("s3cret-remote", loaded.getConnectionSettings().getRemoteEndpoint().getPassword());
        assertEquals("s3cret-proxy", loaded.getConnectionSettings().getProxySettings().getAuthenticationCredentials().getPassword());
    }

    @Test
    void corruptSettingsFallBackToBackup() throws Exception {
        final Path config = dir.resolve("settings.xml");
        final Path backup = dir.resolve("settings_bak.xml");
        final SettingsModel model = new SettingsModel();
        model.setConnectionSettings(SettingsModel.createDefaultSettings());
        model.getConnectionSettings().getRemoteEndpoint().setUser("alice");
        model.saveSettingsBackupped(config, backup);
        // Unparsable XML in the settings file, with a good backup beside it.
        Files.writeString(config, "<calvasync-config><broken");

        final SettingsModel loaded = new SettingsModel();
        loaded.loadSettings(config, backup);

        assertEquals("alice", loaded.getConnectionSettings().getRemoteEndpoint().getUser());
        // Loading from the backup also rewrites the settings file with the restored values.
        assertTrue(Files.readString(config).contains("alice"));
    }

    @Test
    void failedBackupWriteLeavesTheSettingsFileAsItIs() throws Exception {
        // The failing save shows an error dialog, so the FX toolkit has to be running.
        FxTestSupport.startToolkit();
        final Path config = dir.resolve("settings.xml");
        final Path backup = dir.resolve("settings_bak.xml");
        final SettingsModel model = new SettingsModel();
        model.setConnectionSettings(SettingsModel.createDefaultSettings());
        model.saveSettingsBackupped(config, backup);
        final String saved = Files.readString(config);
        // A directory in place of the backup file makes the next backup write fail.
        Files.delete(backup);
        Files.createDirectory(backup);

        model.getConnectionSettings().getRemoteEndpoint().setUser("bob");
        model.saveSettingsBackupped(config, backup);

        // The settings file still holds the first save, so the change to "bob" was not written to
        // it.
        assertEquals(saved, Files.readString(config));
        FxTestSupport.waitFor(() -> errorDialog().isPresent());
        // The dialog is closed so that it stays open neither for later tests nor for the toolkit.
        FxTestSupport.onFx(() -> errorDialog().get().hide());
    }

    private static Optional<Window> errorDialog() {
        // The error dialog is taken to be the first showing window whose scene root is a
        // DialogPane.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .findFirst();
    }
}
