/*
 * Tests VersionUpdater's upgrade steps on stored connection settings. Each step takes a target
 * version and changes the settings only when their stored version is older; the versions are
 * compared as numbers, part by part. One step fills the folders to sync, one sets empty proxy
 * credentials, and one shows a name-change notice on the JavaFX thread. The last test checks that
 * newer settings stay untouched.
 */
package de.gartevan.calvasync.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.labels.Labels;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class VersionUpdaterTest {

    @Test
    void ticket3680TurnsFoldersNotToSyncIntoFoldersToSync() {
        final ConnectionSettings settings = oldSettings("4.2.0");

        // Target 4.3.0 is newer than the stored 4.2.0, so this step runs.
        new VersionUpdater(settings).ticketPL1PB3680("4.3.0");

        // No server answers on the settings' url, so Migration works without a session: nothing
        // excluded below the home folder selects the whole home, the excluded workspace nothing.
        assertEquals(List.of("/home/ann"), settings.getFoldersToSyncList());
    }

    @Test
    void ticket4950GivesSettingsWithoutVersionEmptyProxyCredentials() {
        final ConnectionSettings settings = oldSettings(null);

        // A settings object with a null version counts as older, so this step sets empty strings
        // instead of leaving null credentials.
        new VersionUpdater(settings).ticketPL1PB4950("4.3.0");

        final ProxyAuthenticationCredentials credentials = settings.getProxySettings().getAuthenticationCredentials();
        assertEquals("", credentials.getUser());
        assertEquals("", credentials.getPassword());
    }

    /**
     * Needs a display (run under xvfb-run, as the other UI tests). The notice is closed as soon as
     * it shows, so that the blocking ticket returns.
     */
    @Test
    void ticket8020ShowsTheNameChangeNoticeOnlyOnOlderSettings() throws Exception {
        try {
            // Platform.startup throws IllegalStateException if JavaFX is already running, which
            // the catch accepts.
            Platform.startup(() -> { });
        } catch (final IllegalStateException alreadyStarted) {
            // started by another test
        }
        // Keeps the JavaFX runtime alive after the notice hides; otherwise closing the last window
        // would end it for later tests.
        Platform.setImplicitExit(false);
        final List<String> shownTitles = new CopyOnWriteArrayList<>();
        final CompletableFuture<Void> done = new CompletableFuture<>();
        // The step blocks while its notice is open. closeNoticeWhenShown first queues a check that
        // the FX event loop runs during that wait, hides the window and so lets the step return.
        Platform.runLater(() -> {
            closeNoticeWhenShown(shownTitles, done);
            try {
                // 5.0.9 is older than 5.1.0, so a notice is shown; 5.1.0 equals the target, so
                // none is shown, and exactly one title is expected.
                new VersionUpdater(oldSettings("5.0.9")).ticketPL1PB8020("5.1.0");
                new VersionUpdater(oldSettings("5.1.0")).ticketPL1PB8020("5.1.0");
                done.complete(null);
            } catch (final RuntimeException e) {
                done.completeExceptionally(e);
            }
        });

        // A TimeoutException after 30 s fails the test; an exception completed into done is
        // rethrown here.
        done.get(30, TimeUnit.SECONDS);
        assertEquals(List.of(Labels.getLabel("versionupdater.namechange.title")), shownTitles);
    }

    private static void closeNoticeWhenShown(final List<String> shownTitles, final CompletableFuture<Void> done) {
        // Re-queues itself on the FX thread until a Stage appears or done completes, so it polls
        // without blocking the thread the step needs.
        Platform.runLater(() -> {
            final List<Stage> shown = Window.getWindows().stream().filter(Stage.class::isInstance)
                    .map(Stage.class::cast).collect(Collectors.toList());
            if (!shown.isEmpty()) {
                shown.forEach(stage -> {
                    shownTitles.add(stage.getTitle());
                    stage.hide();
                });
            } else if (!done.isDone()) {
                closeNoticeWhenShown(shownTitles, done);
            }
        });
    }

    @Test
    void newerSettingsStayUnchanged() {
        // Compared as numbers: 4.10.0 is newer than 4.3.0.
        final ConnectionSettings settings = oldSettings("4.10.0");

        final VersionUpdater updater = new VersionUpdater(settings);
        updater.ticketPL1PB3680("4.3.0");
        updater.ticketPL1PB4950("4.3.0");

        // Both fields stay null, as oldSettings left them, because 4.10.0 is newer than the 4.3.0
        // target.
        assertNull(settings.getFoldersToSyncList());
        assertNull(settings.getProxySettings().getAuthenticationCredentials());
    }

    /**
     * Settings as an old version saved them: no folders to sync, no proxy credentials.
     */
    private static ConnectionSettings oldSettings(final String version) {
        final ConnectionSettings settings = SettingsModel.createDefaultSettings();
        settings.setVersion(version);
        settings.getRemoteEndpoint().setUser("Ann");
        settings.getRemoteEndpoint().setPassword("secret");
        settings.getRemoteEndpoint().setDirectory("http://127.0.0.1:1/cmis/browser");
        settings.setFoldersToSyncList(null);
        settings.getProxySettings().setAuthenticationCredentials(null);
        return settings;
    }
}
