package de.gartevan.calvasync.migration;

import de.gartevan.calvasync.config.ConnectionSettings;

import java.util.Map;

/**
 * Contains the information on a previous client.
 */
public class LegacyClientConfig {
    /**
     * Filled by LegacyConfigParser and stays null until the setter is called.
     */
    private ConnectionSettings settings;
    /**
     * Keys are remote folder paths and values are local paths. A value is null when the old folder
     * entry had no path element.
     */
    private Map<String, String> folderInfo;

    /**
     * Information on the client's connection settings.
     *
     * @return The old client's settings.
     */
    public ConnectionSettings getSettings() { return settings; }

    public void setSettings(ConnectionSettings settings) { this.settings = settings; }

    /**
     * Information on the folders that were synced with the old client.
     *
     * @return Map. maps the remote folder paths to their local counterparts.
     */
    public Map<String, String> getFolderInfo() { return folderInfo; }

    public void setFolderInfo(Map<String, String> folderInfo) { this.folderInfo = folderInfo; }
}
