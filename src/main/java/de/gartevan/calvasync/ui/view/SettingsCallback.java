package de.gartevan.calvasync.ui.view;

/**
 * Told when the settings form is closed, with whether the settings were accepted and saved.
 */
@FunctionalInterface
public interface SettingsCallback {

    void settingsClosed(boolean accepted);
}
