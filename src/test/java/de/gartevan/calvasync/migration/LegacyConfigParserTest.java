/*
 * Checks that LegacyConfigParser reads an older client's configuration from a test resource
 * folder. The injector is reloaded with an OSHandlerLinux whose install location points at that
 * folder. One folder yields connection, interval, proxy and folder-mapping settings; the other is
 * rejected with WRONG_VERSION. The default modules are loaded again after each test so that the
 * override does not leak into later tests.
 */
package de.gartevan.calvasync.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.util.os.OSHandlerLinux;

import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Reads old client config files from the test resources; the old client's install location is the
 * resource folder.
 */
class LegacyConfigParserTest {

    @AfterEach
    void restoreInjector() {
        // Restores the default bindings after oldClientIn replaced OSHandlerLinux.
        DependencyInjector.loadModules();
    }

    @Test
    void readsSettingsAndOwnFoldersOfVersion290() throws Exception {
        oldClientIn("/migration/oldclient");

        // get() expects a present Optional; an empty result would fail here with
        // NoSuchElementException.
        final LegacyClientConfig config = new LegacyConfigParser().readOldConfig().get();

        final ConnectionSettings settings = config.getSettings();
        assertEquals("Ann", settings.getRemoteEndpoint().getUser());
        assertEquals("https://cmis.example.test/cmis/browser", settings.getRemoteEndpoint().getDirectory());
        assertEquals(5, settings.getSyncinterval());
        final ProxySettings proxy = settings.getProxySettings();
        assertTrue(proxy.isUseProxy());
        assertFalse(proxy.isAutodetect());
        assertEquals("proxy.example.test:3128", proxy.getUrl());
        assertEquals("proxyann", proxy.getAuthenticationCredentials().getUser());

        // Each remote folder maps to its old local folder; all three pairs must match and no
        // others may appear.
        assertEquals(Map.of("/home/ann", "/old/CmisSync/ann", "/home/ann/docs", "/old/CmisSync/docs", "/home/ann/photos",
                "/old/CmisSync/photos"),
                config.getFolderInfo());
    }

    @Test
    void otherVersionFailsWithWrongVersion() throws Exception {
        oldClientIn("/migration/oldclient-2.8");

        final MigrationFailedException e = assertThrows(MigrationFailedException.class,
                () -> new LegacyConfigParser().readOldConfig());
        assertEquals(MigrationFailedException.WRONG_VERSION, e.getErrorCode());
    }

    private void oldClientIn(final String resourceFolder) throws URISyntaxException {
        // The resource URL is turned into a file system path, so the resources must lie in a
        // directory rather than inside a jar.
        final String location = Paths.get(getClass().getResource(resourceFolder).toURI()).toString();
        // Only OSHandlerLinux is rebound; every other binding stays as the default modules provide
        // it.
        DependencyInjector.loadModules(binder -> binder.bind(OSHandlerLinux.class).toInstance(new OSHandlerLinux() {
            @Override
            public Optional<String> getOldClientInstallLocation() {
                return Optional.of(location);
            }
        }));
    }
}
