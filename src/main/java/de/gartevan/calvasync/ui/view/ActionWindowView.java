/*
 * Controls the tray-corner window that lists the view model's filtered actions. initialize binds
 * the list to that filtered list and refreshes the last-sync label on every change. show positions
 * the caller's stage and refreshes the label and the rows before showing it, and the buttons pass
 * their work on to the view model. Each row is an ActionCell. Clicking an invalid-character error
 * opens the ErrorCMIS dialog, and the settings are saved when that dialog changed the blacklist.
 * The stage is only reachable through root's scene, so show needs root to be inside a Stage's
 * scene.
 */
package de.gartevan.calvasync.ui.view;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionLevel;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.FasterTooltip;
import de.gartevan.calvasync.ui.IconProvider;
import de.gartevan.calvasync.ui.controllers.ErrorCMISController;
import de.gartevan.calvasync.ui.icon.IconFont;
import de.gartevan.calvasync.ui.viewmodel.ActionViewModel;
import de.gartevan.calvasync.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Controller of the undecorated action window opened from the tray: the latest actions, the time
 * of the last sync, sync now and the local folder. The stage is created by the caller and reached
 * through the root node.
 */
public class ActionWindowView {

    private static final Logger log = Logger.getLogger(ActionWindowView.class);

    /**
     * show() uses these sizes to place the window, and the static getters expose them, so the
     * placement only fits a stage of exactly this size.
     */
    private static final double WINDOW_WIDTH = 380;
    private static final double WINDOW_HEIGHT = 480;
    /**
     * Gap in pixels between the window and the edges of the work area.
     */
    private static final double SCREEN_MARGIN = 8;
    private static final double ICON_SIZE = 24;
    private static final int TOOLTIP_OFFSET = 10;

    private final ActionViewModel viewModel;
    private final IconProvider iconProvider;

    /**
     * The FXML loader fills these fields; they are still null in the constructor and first usable
     * in initialize().
     */
    @FXML
    private AnchorPane root;
    @FXML
    private ListView<Action> actionList;
    @FXML
    private Label lastSyncLabel;
    @FXML
    private Button closeBtn;
    @FXML
    private Button syncNowBtn;
    @FXML
    private Button openFolderBtn;

    @Inject
    public ActionWindowView(final ActionViewModel viewModel, final IconProvider iconProvider) {
        this.viewModel = viewModel;
        this.iconProvider = iconProvider;
    }

    public static double getWindowWidth() {
        return WINDOW_WIDTH;
    }

    public static double getWindowHeight() {
        return WINDOW_HEIGHT;
    }

    @FXML
    protected void initialize() {
        closeBtn.setText(IconFont.CLOSE);
        syncNowBtn.setText(IconFont.RELOAD);
        openFolderBtn.setText(IconFont.FOLDEROPEN);
        FasterTooltip.createTooltip(syncNowBtn, Labels.getLabel("actionwindowview.tooltip.sync.now"), TOOLTIP_OFFSET, TOOLTIP_OFFSET);
        FasterTooltip.createTooltip(openFolderBtn, Labels.getLabel("actionwindowview.tooltip.open.folder"), TOOLTIP_OFFSET, TOOLTIP_OFFSET);

        // The ListView creates a few cells and reuses them for different actions while scrolling.
        actionList.setCellFactory(listView -> new ActionCell());
        actionList.setItems(viewModel.getFilteredActionList());
        // Any change to the filtered list recomputes the label from the settings.
        viewModel.getFilteredActionList().addListener((ListChangeListener.Change<? extends Action> change) -> updateLastSync());
        updateLastSync();
    }

    /**
     * Read from the AWT event thread by the tray click handler.
     */
    public boolean isShowing() {
        // Returns false before root has been placed in a scene or a window.
        final Window window = getWindow();
        return window != null && window.isShowing();
    }

    /**
     * Places the window in the tray corner of the primary screen (bottom right, top right when
     * the screen's work area starts lower than the screen) and brings it to front.
     */
    public void show() {
        // Throws NullPointerException when root has no window yet, because the cast result is used
        // directly.
        final Stage stage = (Stage) getWindow();
        final Rectangle2D screen = Screen.getPrimary().getBounds();
        final Rectangle2D visual = Screen.getPrimary().getVisualBounds();
        // Example: visual bounds x 0–1920 and y 0–1040 on a 1080-high screen with the taskbar at
        // the bottom give x = 1920-380-8 = 1532. Because minY 0 is not greater than 0, y =
        // 1040-480-8 = 552. With a 40-pixel taskbar at the top, minY 40 > 0, so y = 48.
        stage.setX(visual.getMaxX() - WINDOW_WIDTH - SCREEN_MARGIN);
        if (visual.getMinY() > screen.getMinY()) {
            stage.setY(visual.getMinY() + SCREEN_MARGIN);
        } else {
            stage.setY(visual.getMaxY() - WINDOW_HEIGHT - SCREEN_MARGIN);
        }
        // Relative times such as "how long ago" go stale while the window is hidden, and refresh()
        // runs updateItem on the visible cells again.
        updateLastSync();
        actionList.refresh();
        stage.show();
        stage.toFront();
    }

    public void hide() {
        final Window window = getWindow();
        if (window != null) {
            window.hide();
        }
    }

    private Window getWindow() {
        return root.getScene() == null ? null : root.getScene().getWindow();
    }

    @FXML
    protected void handleClose() {
        hide();
    }

    @FXML
    protected void handleSyncNow() {
        viewModel.syncNow();
    }

    @FXML
    protected void handleOpenFolder() {
        Dialogs.openFileExplorerWithSelectedFile(viewModel.getLocalDirectory());
    }

    private void updateLastSync() {
        final ConnectionSettings settings = viewModel.getSettingsModel().getConnectionSettings();
        // Missing settings give 0, which is shown the same way as a sync that has never run.
        final long lastSync = settings == null ? 0 : settings.getLastsync();
        if (lastSync == 0) {
            lastSyncLabel.setText(Labels.getLabel("actionwindowview.last.sync.never"));
        } else {
            lastSyncLabel.setText(Labels.getLabel("actionwindowview.last.sync", Helper.getSinceTimeAsString(new Date(lastSync))));
        }
    }

    /**
     * Opens the ErrorCMIS dialog for an action whose name the server refuses. The blacklist is
     * saved when the dialog added to it.
     */
    void openErrorCMISDialog(final Action action) {
        try {
            final FXMLLoader loader = Dialogs.createLoader("/view/ErrorCMISDialog.fxml");
            final Parent page = loader.load();
            final Stage stage = Dialogs.initStage(Labels.getLabel("actionwindowview.errorcmis.title"), null, page);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setResizable(false);
            // The list is copied before the dialog runs because the controller may change the live
            // blacklist. Only changes made before start() returns are compared.
            final List<String> blacklistBefore = new ArrayList<>(viewModel.getSettingsModel().getConnectionSettings().getBlacklist());
            final ErrorCMISController controller = loader.getController();
            controller.start(stage, action, viewModel);
            if (!blacklistBefore.equals(viewModel.getSettingsModel().getConnectionSettings().getBlacklist())) {
                viewModel.getSettingsModel().saveSettingsBackupped();
            }
        } catch (final IOException e) {
            log.error("Unable to open the ErrorCMIS dialog", e);
        }
    }

    /**
     * One action: type icon, path, level and how long ago. A click on an invalid-name error opens
     * the ErrorCMIS dialog.
     */
    private final class ActionCell extends ListCell<Action> {

        /**
         * Built once per cell and reused for every action the cell shows.
         */
        private final ImageView icon = new ImageView();
        private final Label path = new Label();
        private final Label detail = new Label();
        private final HBox box = new HBox(6, icon, new VBox(2, path, detail));

        ActionCell() {
            icon.setFitWidth(ICON_SIZE);
            icon.setFitHeight(ICON_SIZE);
            icon.setPreserveRatio(true);
            setOnMouseClicked(event -> {
                // The action is read at click time because a reused cell may show a different
                // action than when it was created.
                final Action action = getItem();
                if (action != null && action.getStatusCode() == Action.STATUS_CODE_INVALID_CHARACTER) {
                    openErrorCMISDialog(action);
                }
            });
        }

        @Override
        protected void updateItem(final Action action, final boolean empty) {
            super.updateItem(action, empty);
            // A reused cell can still carry "error" from an earlier action. Removing it first and
            // adding it at most once keeps at most one copy.
            getStyleClass().remove("error");
            if (empty || action == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            icon.setImage(iconProvider.getFileIconImage(action));
            path.setText(action.getObjectId());
            // The start date is used while the action has no end date yet.
            final Date date = action.getEndDate() != null ? action.getEndDate() : action.getStartDate();
            // The label key comes from the lower-cased level name, so ERROR looks up
            // "log.book.view.actionlevel.error".
            detail.setText(Labels.getLabel("log.book.view.actionlevel." + action.getLevel().name().toLowerCase()) + ", "
                    + Helper.getSinceTimeAsString(date));
            if (action.getLevel() == ActionLevel.ERROR) {
                getStyleClass().add("error");
            }
            setGraphic(box);
        }
    }
}
