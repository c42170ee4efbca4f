/*
 * Checks that settings with a user but no password set are incomplete, and that the same settings
 * count as complete once Azure login is on.
 */
package de.gartevan.calvasync.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConnectionSettingsTest {

    @Test
    void onlyAzureAccountsAreCompleteWithoutPassword() {
        final ConnectionSettings settings = SettingsModel.createDefaultSettings();
        settings.getRemoteEndpoint().setUser("test");

        assertFalse(settings.isComplete());
        settings.getRemoteEndpoint().setUseAzure(true);
        assertTrue(settings.isComplete());
    }
}
