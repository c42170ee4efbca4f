/*
 * Shared helper for the JavaFX UI tests. startToolkit must run before any onFx, because
 * Platform.runLater refuses work while the toolkit is not running. onFx queues a FutureTask on the
 * FX thread and blocks the calling thread for at most 30 seconds, so it must not be called from
 * the FX thread itself. waitFor builds on onFx, and findStage and field let tests reach windows
 * and private controls. useStubSettings deletes saved settings files and puts new connection
 * settings into the settings model singleton from DependencyInjector, which the views then read.
 */
package de.gartevan.calvasync.ui;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.util.Constants;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the JavaFX toolkit once, runs code on the FX thread and waits for it, and prepares
 * settings that point at the stand-in CMIS server (port from CMIS_STUB_PORT, default 8080; user
 * and password from CMIS_STUB_USER and CMIS_STUB_PASSWORD, default test).
 */
public final class FxTestSupport {

    /**
     * Read once when the class loads, so the settings written by useStubSettings and the values
     * the tests assert against are the same strings.
     */
    public static final String STUB_USER = System.getenv().getOrDefault("CMIS_STUB_USER", "test");
    public static final String STUB_PASSWORD = System.getenv().getOrDefault("CMIS_STUB_PASSWORD", "test");
    private static final long TIMEOUT_SECONDS = 30;
    /**
     * Guarded by the synchronized startToolkit, so concurrent test classes start the platform at
     * most once per class loader.
     */
    private static boolean started;

    private FxTestSupport() {
    }

    public static synchronized void startToolkit() {
        if (!started) {
            try {
                // Platform.startup throws IllegalStateException when the toolkit is already
                // running, which is the case the catch below accepts.
                Platform.startup(() -> {
                });
            } catch (final IllegalStateException alreadyRunning) {
                // started by another test class in this JVM
            }
            // Without this, JavaFX shuts the runtime down when a test closes its last window, and
            // later runLater calls from other tests would never run.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T onFx(final Callable<T> callable) throws Exception {
        final FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // An exception thrown by the callable arrives here wrapped in an ExecutionException. If
        // the FX thread is busy for more than 30 seconds, a TimeoutException is thrown instead.
        return task.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    public static void onFx(final Runnable runnable) throws Exception {
        // Adapts the Runnable to the Callable overload so it gets the same wait and timeout.
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Polls the condition on the FX thread until it holds.
     */
    public static void waitFor(final BooleanSupplier condition) throws Exception {
        // The deadline is set once. The clock is only checked after a false result, so a condition
        // that holds on the first poll returns at once. Because a single poll can itself wait up
        // to 30 seconds, the whole wait can run somewhat past the deadline.
        final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);
        // The condition runs on the FX thread, so it can read scene and control state without
        // racing the UI.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    public static Stage findStage(final String title) {
        // Gives the first showing Stage whose title equals the given one exactly, or null when
        // there is none. This null is what the waitFor loops in the tests poll on.
        return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
                .filter(stage -> title.equals(stage.getTitle()) && stage.isShowing()).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(final Object target, final String name) throws ReflectiveOperationException {
        // getDeclaredField only searches the runtime class itself, so a field inherited from a
        // superclass gives NoSuchFieldException.
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked. A wrong T fails with a ClassCastException at the caller's
        // assignment, not here.
        return (T) field.get(target);
    }

    public static String stubUrl() {
        // A system property takes precedence over the environment variable, and 8080 is used only
        // when neither is set.
        final String port = System.getProperty("CMIS_STUB_PORT", System.getenv().getOrDefault("CMIS_STUB_PORT", "8080"));
        return "http://127.0.0.1:" + port + "/cmis/browser";
    }

    public static Path settingsFile() {
        return Paths.get(Constants.CONFIG_PATH, "settings.xml");
    }

    /**
     * Puts fresh settings for the stand-in server into the shared settings model and removes
     * saved settings files.
     */
    public static ConnectionSettings useStubSettings(final Path localDir) throws IOException {
        // Both files are removed so that a test checking Files.exists(settingsFile()) only sees a
        // file written during that test.
        Files.deleteIfExists(settingsFile());
        Files.deleteIfExists(Paths.get(Constants.CONFIG_PATH, "settings_bak.xml"));
        final ConnectionSettings settings = SettingsModel.createDefaultSettings();
        settings.getRemoteEndpoint().setDirectory(stubUrl());
        settings.getRemoteEndpoint().setRepository("A1");
        settings.getRemoteEndpoint().setUser(STUB_USER);
        settings.getRemoteEndpoint().setPassword(STUB_PASSWORD);
        // Backslashes become forward slashes, so the stored path has the same form on every OS.
        // SettingsFormViewTest applies the same replacement when it compares.
        settings.getLocalEndpoint().setDirectory(localDir.toString().replace('\\', '/'));
        DependencyInjector.getInstance(SettingsModel.class).setConnectionSettings(settings);
        return settings;
    }
}
