package de.gartevan.calvasync.ui.viewmodel;

import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.ActionLevel;
import de.gartevan.calvasync.index.ActionModel;
import de.gartevan.calvasync.logic.synchronizer.SyncManager;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Data source of the action window: the recent actions of level INFO and above, newest first,
 * kept current on the FX thread.
 */
@Singleton
public class ActionViewModel {

    private static final int MAX_ACTIONS = 1000;

    private final SettingsModel settingsModel;
    private final Provider<SyncManager> syncManager;
    private final ObservableList<Action> filteredActionList = FXCollections.observableArrayList();

    @Inject
    public ActionViewModel(final ActionModel actionModel, final ActionController actionController,
            final SettingsModel settingsModel, final Provider<SyncManager> syncManager) {
        this.settingsModel = settingsModel;
        this.syncManager = syncManager;
        for (final Action action : actionModel.getActionList()) {
            if (action.getLevel().isAtLeast(ActionLevel.INFO)) {
                filteredActionList.add(action);
            }
        }
        // Listeners run on sync worker threads, so the list is changed on the FX thread.
        actionController.addListener(action -> Platform.runLater(() -> actionUpdate(action)));
    }

    /**
     * Replaces an action already shown (same uuid) or puts a new one on top.
     */
    void actionUpdate(final Action action) {
        if (!action.getLevel().isAtLeast(ActionLevel.INFO)) {
            return;
        }
        for (int i = 0; i < filteredActionList.size(); i++) {
            if (filteredActionList.get(i).getUuid().equals(action.getUuid())) {
                filteredActionList.set(i, action);
                return;
            }
        }
        filteredActionList.add(0, action);
        if (filteredActionList.size() > MAX_ACTIONS) {
            filteredActionList.remove(MAX_ACTIONS, filteredActionList.size());
        }
    }

    public ObservableList<Action> getFilteredActionList() {
        return filteredActionList;
    }

    /**
     * The local sync root without trailing separator.
     */
    public String getLocalDirectory() {
        return syncManager.get().getLocalDirectory();
    }

    public SettingsModel getSettingsModel() {
        return settingsModel;
    }

    public void syncNow() {
        syncManager.get().syncNow();
    }
}
