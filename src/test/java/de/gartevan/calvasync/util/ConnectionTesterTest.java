/*
 * Checks that ConnectionTester reads the server status that the local test server puts into its
 * repository info and announces maintenance through the tray. The tray is an anonymous TrayHandler
 * whose showInfo only records titles. Maintenance is set by writing "2" to the status file, which
 * the server reads on every request.
 */
package de.gartevan.calvasync.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.FxTestSupport;
import de.gartevan.calvasync.ui.icon.TrayHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server status as the stand-in reports it (stubs/cmis-server/work/status). Without a tray host
 * the tray's messages are only recorded.
 */
class ConnectionTesterTest {

    @TempDir
    Path localDir;

    @Test
    void serverInMaintenanceIsReadAndAnnounced() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        final List<String> messages = new ArrayList<>();
        final TrayHandler tray = new TrayHandler() {
            @Override
            public void showInfo(final String title, final String text) {
                messages.add(title);
            }
        };
        final ConnectionTester tester = new ConnectionTester(DependencyInjector.getInstance(SettingsModel.class),
                tray, DependencyInjector.getInstance(CMISConnection.class));
        // The relative path resolves against the test JVM's working directory.
        final Path status = Paths.get("stubs/cmis-server/work/status");
        Files.writeString(status, "2");
        try {
            assertEquals(ConnectionStatus.MAINTENANCE, tester.getConnectionStatus());
            // Exactly one tray message is expected: the maintenance title.
            assertEquals(List.of(Labels.getLabel("maintenanceclient.maintenance.active.title")), messages);
        } finally {
            // Deleted in finally, because without the file the server reports status 3 (live)
            // again for later tests.
            Files.delete(status);
        }
    }
}
