/*
 * Shows the action log in a maximized table, filtered by a minimum level that the user picks. The
 * constructor registers the controller as a listener with the ActionController. start then builds
 * the row styling, the columns and the level combo, copies the ActionModel's actions into an
 * observable list wrapped by a FilteredList, and binds that list to the table. Later updates
 * arrive through actionUpdate, which adds an action or merges it into an existing one by UUID,
 * drops actions older than the configured threshold and refreshes the table. actionUpdate reads
 * observableActionList and actionView, so it relies on start or the protected setters having set
 * them.
 */
package de.gartevan.calvasync.ui.controllers;

import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.ActionLevel;
import de.gartevan.calvasync.index.ActionListener;
import de.gartevan.calvasync.index.ActionModel;
import de.gartevan.calvasync.index.Location;
import de.gartevan.calvasync.labels.Labels;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

public class LogBookController implements ActionListener {

    /**
     * Status codes at or above this value mark a row as critical-error; for example 9000 and 9100
     * do, 8999 does not.
     */
    private static final int CRITICAL_ERROR_CODE_RANGE = 9000;

    private Stage stage;

    /**
     * The snapshot taken in start; the observable list is built from it, and later updates change
     * only the observable list.
     */
    private List<Action> actionList;

    private ObservableList<Action> observableActionList;

    @FXML
    private Button closeBtn;
    @FXML
    private ComboBox<ActionLevel> levelCombo;
    @FXML
    private TableView<Action> actionView;

    private final ActionModel actionModel;

    /**
     * A view over observableActionList, so additions and removals there show up here, filtered by
     * the predicate that handleLevelChange sets.
     */
    private FilteredList<Action> filteredList;

    private final SettingsModel settings;

    @Inject
    public LogBookController(final ActionModel actionModel, final ActionController actionController, final SettingsModel settings) {
        this.actionModel = actionModel;
        this.settings = settings;
        // Because the listener is registered here, actionUpdate can be invoked as soon as the
        // controller exists, independent of start.
        actionController.addListener(this);
    }

    @FXML
    private void handleClose() {
        stage.close();
    }

    public void start(Stage stage) {
        this.stage = stage;
        stage.setMaximized(true);

        initRowFactory(actionView);
        initColumns(actionView);

        ObservableList<ActionLevel> items =
                FXCollections.observableList(Arrays.asList(ActionLevel.values()));
        levelCombo.setItems(items);
        // INFO is preselected, so the first handleLevelChange call below shows actions at INFO or
        // above.
        levelCombo.getSelectionModel().select(ActionLevel.INFO);
        levelCombo.setButtonCell(new ActionLevelListCell());
        levelCombo.setCellFactory(listView -> new ActionLevelListCell());

        actionList = getModifiedActionList();
        observableActionList = FXCollections.observableArrayList(actionList);
        // The FilteredList has to exist before handleLevelChange runs, since that method sets the
        // list's predicate.
        filteredList = new FilteredList<>(observableActionList);
        handleLevelChange();
        actionView.setItems(filteredList);

        stage.getScene().getStylesheets().add("/style/tablerow.css");
        stage.show();
    }

    /**
     * Copies the model's list into a new ArrayList, but the Action objects are shared, so the
     * location that modifyAction sets is also visible through the model's actions.
     */
    protected List<Action> getModifiedActionList() {
        List<Action> modifiedActionList = new ArrayList<>();
        modifiedActionList.addAll(actionModel.getActionList());
        modifiedActionList.stream().forEach(this::modifyAction);
        return modifiedActionList;
    }

    /**
     * Sets the location from the action name: download and upload actions get the matching
     * Location, and any other name keeps its current location.
     */
    private void modifyAction(Action action) {
        switch (action.getName()) {
            case Action.DOWNLOAD:
                action.setLocation(Location.DOWNLOAD);
                break;
            case Action.UPLOAD:
                action.setLocation(Location.UPLOAD);
                break;
            default:
                // no action needed
        }
    }

    /**
     * Rows are reused for different items, so both pseudo-classes are recomputed on every update
     * and cleared for empty rows; the empty check also keeps a null action from being
     * dereferenced.
     */
    protected void initRowFactory(final TableView<Action> actionView) {
        final PseudoClass psCritical = PseudoClass.getPseudoClass("critical-error");
        final PseudoClass psError = PseudoClass.getPseudoClass("error");

        actionView.setRowFactory(view -> new TableRow<Action>() {
            @Override
            protected void updateItem(final Action action, final boolean empty) {
                super.updateItem(action, empty);
                // For example, status 9001 sets critical-error whatever the level, and status 500
                // at level ERROR sets only error.
                pseudoClassStateChanged(psCritical, !empty && action.getStatusCode() >= CRITICAL_ERROR_CODE_RANGE);
                pseudoClassStateChanged(psError, !empty && action.getLevel() == ActionLevel.ERROR);
            }
        });
    }

    protected void initColumns(final TableView<Action> actionView) {
        // Each column reads its value through PropertyValueFactory by property name, so these
        // strings must match Action's properties; the min and max widths limit how far the user
        // can resize.
        TableColumn<Action, Date> startDateCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.start"));
        startDateCol.setCellValueFactory(new PropertyValueFactory<>("startDate"));
        startDateCol.setPrefWidth(150);
        startDateCol.setMinWidth(140);
        startDateCol.setMaxWidth(180);
        startDateCol.setCellFactory(column -> new TableCell<Action, Date>() {
            @Override
            protected void updateItem(final Date item, final boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    // Day, month and four-digit year followed by 24-hour hours, minutes and
                    // seconds; a null date or an empty cell shows no text.
                    SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    setText(dt.format(item.getTime()));
                }
            }
        });
        actionView.getColumns().add(startDateCol);
        TableColumn<Action, Date> endDateCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.end"));
        endDateCol.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        endDateCol.setPrefWidth(150);
        endDateCol.setMinWidth(140);
        endDateCol.setMaxWidth(180);
        endDateCol.setCellFactory(column -> new TableCell<Action, Date>() {
            @Override
            protected void updateItem(final Date item, final boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    SimpleDateFormat dt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    setText(dt.format(item.getTime()));
                }
            }
        });
        actionView.getColumns().add(endDateCol);
        TableColumn<Action, String> nameCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.name"));
        nameCol.setCellValueFactory(new PropertyValueFactory<>("name"));
        nameCol.setPrefWidth(110);
        nameCol.setMinWidth(90);
        nameCol.setMaxWidth(140);
        nameCol.setSortable(false);
        actionView.getColumns().add(nameCol);
        TableColumn<Action, String> locationCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.location"));
        locationCol.setCellValueFactory(new PropertyValueFactory<>("location"));
        locationCol.setPrefWidth(100);
        locationCol.setMinWidth(80);
        locationCol.setMaxWidth(130);
        locationCol.setSortable(false);
        actionView.getColumns().add(locationCol);
        TableColumn<Action, String> objectCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.object"));
        objectCol.setCellValueFactory(new PropertyValueFactory<>("objectId"));
        objectCol.setPrefWidth(180);
        objectCol.setMinWidth(120);
        objectCol.setMaxWidth(250);
        actionView.getColumns().add(objectCol);
        TableColumn<Action, String> objectTypeCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.type"));
        objectTypeCol.setCellValueFactory(new PropertyValueFactory<>("objecttype"));
        objectTypeCol.setPrefWidth(120);
        objectTypeCol.setMinWidth(90);
        objectTypeCol.setMaxWidth(170);
        actionView.getColumns().add(objectTypeCol);
        TableColumn<Action, String> objectMimeCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.mimetype"));
        objectMimeCol.setCellValueFactory(new PropertyValueFactory<>("objectmime"));
        objectMimeCol.setPrefWidth(150);
        objectMimeCol.setMinWidth(110);
        objectMimeCol.setMaxWidth(220);
        actionView.getColumns().add(objectMimeCol);
        TableColumn<Action, Long> sizeCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.size"));
        sizeCol.setCellValueFactory(new PropertyValueFactory<>("objectsize"));
        sizeCol.setPrefWidth(90);
        sizeCol.setMinWidth(70);
        sizeCol.setMaxWidth(100);
        sizeCol.setCellFactory(column -> new TableCell<Action, Long>() {
            @Override
            protected void updateItem(final Long item, final boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    // Commons IO rounds down to the largest whole unit, so 2048 bytes show as 2 KB
                    // and 1500 bytes as 1 KB.
                    String readableSize = FileUtils.byteCountToDisplaySize(item);
                    setText(readableSize);
                }
            }
        });
        actionView.getColumns().add(sizeCol);
        TableColumn<Action, Double> progressCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.progress"));
        // No cell factory, so the progress value is shown as the raw Double text.
        progressCol.setCellValueFactory(new PropertyValueFactory<>("progress"));
        progressCol.setPrefWidth(90);
        progressCol.setMinWidth(70);
        progressCol.setMaxWidth(100);
        actionView.getColumns().add(progressCol);
        TableColumn<Action, String> uuidCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.uuid"));
        uuidCol.setCellValueFactory(new PropertyValueFactory<>("uuid"));
        uuidCol.setPrefWidth(180);
        uuidCol.setMinWidth(140);
        uuidCol.setMaxWidth(240);
        uuidCol.setSortable(false);
        actionView.getColumns().add(uuidCol);
        TableColumn<Action, String> commentCol = new TableColumn<>(Labels.getLabel("logbookcontroller.column.comment"));
        commentCol.setCellValueFactory(new PropertyValueFactory<>("comment"));
        commentCol.setPrefWidth(220);
        commentCol.setMinWidth(140);
        // No max width is set, so this column can keep growing when the table is resized.
        commentCol.setSortable(false);
        actionView.getColumns().add(commentCol);
    }

    /**
     * The predicate captures the level selected at call time, so this handler must run again
     * whenever the combo selection changes.
     */
    @FXML
    protected void handleLevelChange() {
        ActionLevel selectedItem = levelCombo.getSelectionModel().getSelectedItem();
        filteredList.setPredicate(action -> action.getLevel().isAtLeast(selectedItem));
    }

    @Override
    public void actionUpdate(Action action) {
        // Searches the full unfiltered list, so actions hidden by the level filter are still
        // matched by UUID.
        Optional<Action> oldAction = getAction(observableActionList, action.getUuid());
        if (oldAction.isEmpty()) {
            modifyAction(action);
            // A new action gets its location set first, as the initial list did, and is inserted
            // at index 0, at the top of the list's own order.
            observableActionList.add(0, action);
        } else {
            // An existing entry is updated in place rather than replaced, so the list reports no
            // change; the refresh below makes the table show the new values.
            copyActionProperties(action, oldAction.get());
        }
        removeOldActions();
        actionView.refresh();
    }

    /**
     * The cutoff is now minus the configured number of days; with a threshold of 30, every action
     * that started before the moment 30 days ago is removed. Removal goes through the iterator so
     * the list can change while it is walked, and the FilteredList and the table follow.
     */
    private void removeOldActions() {
        int actionThreshold = settings.getConnectionSettings().getActionThreshold();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, actionThreshold * -1);

        Iterator<Action> iterator = observableActionList.iterator();
        while (iterator.hasNext()) {
            Action next = iterator.next();
            if (next.getStartDate().before(calendar.getTime())) {
                iterator.remove();
            }
        }
    }

    /**
     * Only the end date, progress, size and comment are carried over; the target's name, level,
     * location and start date stay as they were first recorded.
     */
    protected void copyActionProperties(Action source, Action target) {
        target.setEndDate(source.getEndDate());
        target.setProgress(source.getProgress());
        target.setObjectsize(source.getObjectsize());
        target.setComment(source.getComment());
    }

    /**
     * findFirst keeps encounter order even on a parallel stream, so with duplicate UUIDs the
     * earliest entry is returned, and an empty Optional comes back when none match.
     */
    protected Optional<Action> getAction(List<Action> list, final String uuid) {
        return list.parallelStream()
                .filter(a -> a.getUuid().equals(uuid))
                .findFirst();
    }

    /**
     * Replaces the list that actionUpdate and removeOldActions work on, without going through
     * start.
     */
    protected void setObservableActionList(final ObservableList<Action> observableActionList) {
        this.observableActionList = observableActionList;
    }

    protected void setActionView(final TableView<Action> actionView) {
        this.actionView = actionView;
    }

    /**
     * Used for both the button cell and the drop-down cells, so the selected level and the choices
     * show the same localized text.
     */
    private final class ActionLevelListCell extends ListCell<ActionLevel> {
        private static final String ACTION_LEVEL_LABEL_KEY = "log.book.view.actionlevel.";

        @Override
        protected void updateItem(final ActionLevel item, final boolean empty) {
            super.updateItem(item, empty);
            if (item != null) {
                setText(getLabel(item));
            }
        }

        private String getLabel(final ActionLevel item) {
            // Builds the label key from the enum name in lower case, so INFO becomes
            // log.book.view.actionlevel.info.
            return Labels.getLabel(ACTION_LEVEL_LABEL_KEY + item.name().toLowerCase());
        }
    }
}
