/*
 * Builds the application's context menu with logbook, settings, about and exit items. The logbook,
 * settings and about items defer their work with Platform.runLater. The logbook and about windows
 * are looked up in the StageManager by their controller's class name, so a repeat click brings the
 * existing window forward instead of opening another. The settings item stops synchronization
 * while the settings form is open, then reconnects, resumes or leaves it stopped depending on the
 * user's answer and on whether it was running before.
 */
package de.gartevan.calvasync.ui.view;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.synchronizer.SyncManager;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.StageManager;
import de.gartevan.calvasync.ui.controllers.AboutController;
import de.gartevan.calvasync.ui.controllers.LogBookController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.naming.ConfigurationException;

@SuppressWarnings("PMD.ExcessiveImports")
public class ActionContextMenu extends ContextMenu {

    /**
     * Labels are read once at class initialization, so menu texts do not follow later label
     * changes.
     */
    private static final String MENU_ITEM_LABEL_LOGBOOK = Labels.getLabel("calvasyncapp.logbook.title");
    private static final String MENU_ITEM_LABEL_SETTINGS = Labels.getLabel("calvasyncapp.settings");
    private static final String MENU_ITEM_LABEL_ABOUT = Labels.getLabel("calvasyncapp.about");
    private static final String MENU_ITEM_LABEL_EXIT = Labels.getLabel("calvasyncapp.exit");

    /**
     * Fixed logbook window size, applied before the stage is centered so centering uses these
     * dimensions.
     */
    private static final double LOG_BOOK_WINDOW_WIDTH = 1280.0;
    private static final double LOG_BOOK_WINDOW_HEIGHT = 800.0;

    private final StageManager stageManager;

    @Inject
    public ActionContextMenu(final StageManager stageManager, final SyncManager syncManager) {
        this.stageManager = stageManager;

        final MenuItem logbookItem = new MenuItem(MENU_ITEM_LABEL_LOGBOOK);
        logbookItem.setOnAction(event -> Platform.runLater(this::showLogbookWindow));

        final MenuItem settingItem = new MenuItem(MENU_ITEM_LABEL_SETTINGS);
        settingItem.setOnAction(event -> Platform.runLater(getSettingsAction(syncManager)));

        final MenuItem aboutItem = new MenuItem(MENU_ITEM_LABEL_ABOUT);
        aboutItem.setOnAction(event -> Platform.runLater(this::showAboutDialog));

        final MenuItem exitItem = new MenuItem(MENU_ITEM_LABEL_EXIT);
        // Exit calls Platform.exit directly instead of deferring it like the other items.
        exitItem.setOnAction(event -> Platform.exit());

        // The order here is the menu order, with separators splitting the items into three groups.
        this.getItems().addAll(logbookItem, new SeparatorMenuItem(), settingItem, aboutItem, new SeparatorMenuItem(), exitItem);
    }

    /**
     * Creates a runnable to open the settings dialog.
     *
     * @param syncManager the SyncManager, to reconnect the endpoints and restart, if active.
     */
    private Runnable getSettingsAction(final SyncManager syncManager) {
        return () -> {
            // Captured before stop(), because after stopping, the manager can no longer tell
            // whether sync should resume.
            final boolean syncWasRunning = syncManager.isSyncActive();

            // synchronizer must stop before the user changes settings!
            syncManager.stop();

            // get result from dialog
            SettingsFormView.showSettingsForm(accepted -> {
                // Accepted and running: reconnect then restart; accepted and idle: reconnect only;
                // cancelled and running: start again; cancelled and idle: stays stopped. If
                // connectEndpoints throws ConfigurationException, restart is skipped, an error
                // dialog is shown and sync stays stopped.
                if (accepted) {
                    try {
                        syncManager.connectEndpoints();
                        // restart, if synchronization was active.
                        if (syncWasRunning) {
                            syncManager.restart();
                        }
                    } catch (final ConfigurationException e) {
                        Dialogs.showExceptionAsynchron(Labels.getLabel("settings.form.error.restart"), e);
                    }
                } else if (syncWasRunning) {
                    syncManager.start();
                }
            }, false);
        };
    }

    /**
     * Shows the logbook window.
     */
    public void showLogbookWindow() {

        // The key is the same class name that initStage receives below for the window it creates.
        if (stageManager.isRegistered(LogBookController.class.getName())) {
            stageManager.bringToFront(LogBookController.class.getName());
        } else {
            try {
                final FXMLLoader loader = Dialogs.createLoader("/view/LogBookView.fxml");
                final AnchorPane page = loader.load();
                final Stage stage = Dialogs.initStage(Labels.getLabel("calvasyncapp.logbook.title.detailed"), null, page, stageManager, LogBookController.class.getName());
                stage.setWidth(LOG_BOOK_WINDOW_WIDTH);
                stage.setHeight(LOG_BOOK_WINDOW_HEIGHT);
                stage.centerOnScreen();

                // FXMLLoader creates the controller during load(), so it is only available after
                // that call.
                final LogBookController controller = loader.getController();
                controller.start(stage);
            } catch (final IOException e) {
                // Only IOException is caught here, while the about dialog catches any Exception.
                Dialogs.showExceptionAsynchron(Labels.getLabel("calvasyncapp.error.can.not.open.status.window"), e);
            }
        }
    }

    /**
     * Shows the about dialog.
     */
    public void showAboutDialog() {

        if (stageManager.isRegistered(AboutController.class.getName())) {
            stageManager.bringToFront(AboutController.class.getName());
        } else {
            try {
                final FXMLLoader loader = Dialogs.createLoader("/view/AboutDialog.fxml");
                final AnchorPane page = loader.load();
                final Stage stage = Dialogs.initStage(Labels.getLabel("calvasyncapp.about"), null, page, stageManager, AboutController.class.getName());
                // initModality must be called before the stage is first shown, which is why it
                // comes before controller.start.
                stage.initModality(Modality.WINDOW_MODAL);
                stage.toFront();
                stage.setResizable(false);

                final AboutController controller = loader.getController();
                controller.start(stage);
            } catch (final Exception e) {
                Dialogs.showExceptionAsynchron(Labels.getLabel("calvasyncapp.error.could.not.initialize.dialog"), e);
            }
        }
    }
}
