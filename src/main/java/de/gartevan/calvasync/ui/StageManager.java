/*
 * Keeps open windows by identifier, so a dialog that is already open can be found and brought to
 * the front; Dialogs.initStage registers and unregisters stages here.
 */
package de.gartevan.calvasync.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.stage.Stage;

import javax.inject.Singleton;

@Singleton
public class StageManager {

    private final Map<String, Stage> stages = new HashMap<>();

    /**
     * A second registration under the same identifier replaces the earlier stage.
     */
    public void registerStage(final String identifier, final Stage stage) {
        this.stages.put(identifier, stage);
    }

    public void unregisterStage(final String identifier) {
        this.stages.remove(identifier);
    }

    public boolean isRegistered(final String identifier) {
        return this.stages.containsKey(identifier);
    }

    /**
     * Does nothing for an identifier that is not registered.
     */
    public void bringToFront(final String identifier) {
        if (isRegistered(identifier)) {
            final Stage stage = this.stages.get(identifier);
            stage.toFront();
            stage.requestFocus();
        }
    }
}
