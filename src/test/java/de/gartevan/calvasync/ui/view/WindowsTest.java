/*
 * Opens the application's secondary windows (logbook, about box, folder browser, latest-activity
 * window and the invalid-name dialog) against the local test server. Each window is checked
 * through CSS id or style-class lookups, private fields, the settings objects and effects on the
 * local folder. Calls that might not return while their window is open are queued with
 * Platform.runLater instead of onFx. The test then finds the stage by its localized title with
 * waitFor and drives it through later onFx calls. Actions and remote folders get names made unique
 * with System.nanoTime, and each test begins with useStubSettings.
 */
package de.gartevan.calvasync.ui.view;

import static de.gartevan.calvasync.ui.FxTestSupport.field;
import static de.gartevan.calvasync.ui.FxTestSupport.findStage;
import static de.gartevan.calvasync.ui.FxTestSupport.onFx;
import static de.gartevan.calvasync.ui.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.ActionLevel;
import de.gartevan.calvasync.index.Location;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.synchronizer.SyncJobsTest;
import de.gartevan.calvasync.logic.synchronizer.SyncManager;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.FxTestSupport;
import de.gartevan.calvasync.ui.controllers.BrowseCMISController;
import de.gartevan.calvasync.ui.controllers.Selection;
import de.gartevan.calvasync.util.Version;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.controlsfx.control.CheckTreeView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsTest {

    @TempDir
    Path localDir;

    @BeforeAll
    static void startFx() {
        FxTestSupport.startToolkit();
    }

    @Test
    void logBookListsActionsFiltersByLevelAndMarksErrorRows() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        final ActionController actions = DependencyInjector.getInstance(ActionController.class);
        // nanoTime keeps these ids apart from actions recorded by earlier tests in the same
        // ActionController.
        final String info = "/logbook-info-" + System.nanoTime();
        final String error = "/logbook-error-" + System.nanoTime();
        actions.createAction(Action.UPLOAD, info, Action.TYPEFILE, "", 1, Location.UPLOAD);
        actions.errorAction(Action.UPLOAD, error, Action.TYPEFILE, 2000, "failed", Location.UPLOAD);

        // onFx is used here, so showLogbookWindow has to return while the window stays open.
        // Otherwise the call would time out after 30 seconds.
        onFx(() -> DependencyInjector.getInstance(ActionContextMenu.class).showLogbookWindow());
        final Stage stage = findStage(Labels.getLabel("calvasyncapp.logbook.title.detailed"));
        // The lookups use the fx:id values as CSS ids. The casts are unchecked, and a missing id
        // gives null and then a NullPointerException on first use.
        final TableView<Action> table = (TableView<Action>) stage.getScene().lookup("#actionView");
        final ComboBox<ActionLevel> levelCombo = (ComboBox<ActionLevel>) stage.getScene().lookup("#levelCombo");
        assertTrue(table.getItems().stream().anyMatch(a -> a.getObjectId().equals(info)));

        onFx(() -> levelCombo.getSelectionModel().select(ActionLevel.ERROR));
        // The table is read right after the selection, so choosing ERROR in the combo box must
        // filter the items at once.
        assertTrue(table.getItems().stream().allMatch(a -> a.getLevel() == ActionLevel.ERROR));
        assertTrue(table.getItems().stream().anyMatch(a -> a.getObjectId().equals(error)));
        // Row cells exist only after the table has been laid out and rendered, so the error
        // pseudo-class on a row is polled for, not read directly.
        waitFor(() -> table.lookupAll(".table-row-cell").stream()
                .anyMatch(row -> row.getPseudoClassStates().contains(PseudoClass.getPseudoClass("error"))));
        onFx(stage::close);
    }

    @Test
    void aboutShowsTheVersion() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        // The about dialog is opened with runLater and is not waited on. Its stage is then looked
        // up by title.
        javafx.application.Platform.runLater(() -> DependencyInjector.getInstance(ActionContextMenu.class).showAboutDialog());
        waitFor(() -> findStage(Labels.getLabel("calvasyncapp.about")) != null);
        final Stage stage = onFx(() -> findStage(Labels.getLabel("calvasyncapp.about")));

        assertEquals("Version " + new Version().getVersion(), ((Text) stage.getScene().lookup("#version")).getText());
        // Guards against an unreplaced ${...} placeholder being shown as the version.
        assertFalse(new Version().getVersion().contains("${"));
        onFx(stage::close);
    }

    @Test
    void folderBrowserShowsServerTreeAndSelectStoresFoldersToSync() throws Exception {
        final ConnectionSettings settings = FxTestSupport.useStubSettings(localDir);
        // The assertions below show how the two sets are used: the first (/home) is shown checked
        // as My Files, and the second (/workspace) is shown unchecked.
        final Selection selection = new Selection(new HashSet<>(List.of("/home")), new HashSet<>(List.of("/workspace")));
        javafx.application.Platform.runLater(() -> BrowseCMISController.requestNotSelectedFolders(selection, settings));
        final String title = Labels.getLabel("browsecmiscontroller.selective.sync");
        // The stage can show before its tree view and root are in place, so the wait covers all
        // three.
        waitFor(() -> findStage(title) != null && treeOf(findStage(title)) != null && treeOf(findStage(title)).getRoot() != null);
        final Stage stage = onFx(() -> findStage(title));
        final CheckTreeView<String> tree = onFx(() -> treeOf(stage));

        final List<TreeItem<String>> roots = onFx(() -> {
            tree.getRoot().setExpanded(true);
            // The children are copied on the FX thread, so the test thread can search them later
            // without reading the live list.
            return List.copyOf(tree.getRoot().getChildren());
        });
        // Root items are shown with localized labels, not with the server paths.
        final TreeItem<String> myFiles = child(roots, Labels.getLabel("settingsmodel.my.files"));
        final TreeItem<String> workspace = child(roots, Labels.getLabel("settingsmodel.workspace"));
        assertTrue(onFx(() -> tree.getCheckModel().isChecked(myFiles)));
        assertFalse(onFx(() -> tree.getCheckModel().isChecked(workspace)));

        // Changing the checks and firing Select run in one FX task, in order. fire runs the button
        // handler synchronously, so settings are already updated when onFx returns.
        onFx(() -> {
            tree.getCheckModel().check(workspace);
            tree.getCheckModel().clearCheck(myFiles);
            ((Button) stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> Labels.getLabel("browse.cmis.view.select").equals(((Button) b).getText()))
                    .findFirst().orElseThrow()).fire();
        });

        // Only /workspace is left to sync after My Files was unchecked and Workspace was checked.
        assertEquals(List.of("/workspace"), settings.getFoldersToSyncList());
    }

    @Test
    void folderBrowserShowsLocalOnlyFoldersBelowTheWorkspaceAndCancelKeepsTheSelection() throws Exception {
        final ConnectionSettings settings = FxTestSupport.useStubSettings(localDir);
        // The browser reads the local folder from the saved settings.
        DependencyInjector.getInstance(SettingsModel.class).saveSettingsBackupped();
        final String team = "team-" + System.nanoTime();
        // A uniquely named folder under /workspace on the server is made through a CMIS session
        // from SyncJobsTest. It is deleted in the finally block so that later tests see the server
        // as before.
        final Folder remoteTeam = ((Folder) SyncJobsTest.openSession().getObjectByPath("/workspace")).createFolder(
                Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:folder", PropertyIds.NAME, team));
        // A local-only subfolder below the local copy of the team folder has no counterpart on the
        // server. The tree must still list it under the team item.
        Files.createDirectories(localDir.resolve(Labels.getLabel("settingsmodel.workspace")).resolve(team).resolve("local-only"));
        final Selection selection = new Selection(new HashSet<>(List.of("/home")), new HashSet<>(List.of("/workspace")));
        final AtomicReference<Set<String>> notSelected = new AtomicReference<>();
        // requestNotSelectedFolders gives its result only after the dialog closes. The result is
        // kept here for the wait at the end.
        javafx.application.Platform.runLater(() -> notSelected.set(BrowseCMISController.requestNotSelectedFolders(selection, settings)));
        final String title = Labels.getLabel("browsecmiscontroller.selective.sync");
        try {
            waitFor(() -> findStage(title) != null && treeOf(findStage(title)) != null && treeOf(findStage(title)).getRoot() != null);
            final Stage stage = onFx(() -> findStage(title));
            final CheckTreeView<String> tree = onFx(() -> treeOf(stage));

            final TreeItem<String> workspace = onFx(() -> {
                tree.getRoot().setExpanded(true);
                return child(tree.getRoot().getChildren(), Labels.getLabel("settingsmodel.workspace"));
            });
            // Each item is looked up in the same FX task that expands its parent, so expanding
            // must fill in the children at once. child throws an AssertionError, which fails the
            // onFx call.
            final TreeItem<String> teamItem = onFx(() -> {
                workspace.setExpanded(true);
                return child(workspace.getChildren(), team);
            });
            onFx(() -> {
                teamItem.setExpanded(true);
                child(teamItem.getChildren(), "local-only");
                // Workspace is checked and then Cancel is pressed. The change must be discarded,
                // and the result must still be the original not-selected set.
                tree.getCheckModel().check(workspace);
                ((Button) stage.getScene().getRoot().lookupAll(".button").stream()
                        .filter(b -> Labels.getLabel("browse.cmis.view.cancel").equals(((Button) b).getText()))
                        .findFirst().orElseThrow()).fire();
            });

            waitFor(() -> notSelected.get() != null);
            assertEquals(Set.of("/workspace"), notSelected.get());
        } finally {
            remoteTeam.delete();
        }
    }

    @Test
    void actionWindowOpensTheFolderShowsNewActionsAndRenamesAnInvalidNameThroughErrorCMIS() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        // Connects the sync manager with the settings just written, before the window and the
        // rename act on the local folder.
        DependencyInjector.getInstance(SyncManager.class).connectEndpoints();
        // The colon makes the name one the invalid-character error below refers to. The rename is
        // expected to drop it, giving ab.txt.
        Files.writeString(localDir.resolve("a:b.txt"), "x");
        final ActionWindowView view = onFx(() -> {
            final var loader = Dialogs.createLoader("/view/ActionWindow.fxml");
            final AnchorPane page = loader.load();
            Dialogs.initStage(Labels.getLabel("calvasyncapp.latest.activity"), null, page);
            return loader.<ActionWindowView>getController();
        });
        onFx(view::show);
        try {
            assertTrue(view.isShowing());
            // On Linux a Desktop call on the JavaFX thread never returns, and onFx would time out.
            final Button openFolder = field(view, "openFolderBtn");
            onFx(openFolder::fire);
            // errorAction returns the uuid of the new action. The wait expects that action to be
            // first in the list.
            final String uuid = DependencyInjector.getInstance(ActionController.class).errorAction(Action.UPLOAD,
                    "/a:b.txt", Action.TYPEFILE, Action.STATUS_CODE_INVALID_CHARACTER, "invalid", Location.LOCAL);
            final ListView<Action> list = field(view, "actionList");
            waitFor(() -> !list.getItems().isEmpty() && uuid.equals(list.getItems().get(0).getUuid()));

            // The click opens the invalid-name dialog, which onFx could wait on, so it is queued
            // with runLater. Only cells that have been rendered can be found, which holds for the
            // first item.
            javafx.application.Platform.runLater(() -> {
                final Node cell = list.lookupAll(".list-cell").stream()
                        .filter(c -> ((ListCell<?>) c).getItem() != null && uuid.equals(((Action) ((ListCell<?>) c).getItem()).getUuid()))
                        .findFirst().orElseThrow();
                // This is a single primary-button click (click count 1) with the primary button
                // down and no modifier keys.
                cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
            });
            final String title = Labels.getLabel("actionwindowview.errorcmis.title");
            waitFor(() -> findStage(title) != null);
            onFx(() -> ((Button) findStage(title).getScene().lookup("#renameBtn")).fire());

            waitFor(() -> Files.exists(localDir.resolve("ab.txt")));
            assertFalse(Files.exists(localDir.resolve("a:b.txt")));
            // After the rename, the error action must disappear from the list as well.
            waitFor(() -> list.getItems().stream().noneMatch(a -> uuid.equals(a.getUuid())));
        } finally {
            // Hiding in finally keeps a failed assertion from leaving the window open for later
            // tests.
            onFx(view::hide);
        }
        assertFalse(view.isShowing());
    }

    @Test
    void errorCMISIgnoreButtonAddsTheNameAndSavesTheSettings() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        DependencyInjector.getInstance(SyncManager.class).connectEndpoints();
        // The dialog is opened for a name with a question mark. The ignore button must add the
        // name without the leading slash and save the settings.
        final Stage dialog = openErrorCMIS("/x?y.txt");
        onFx(() -> ((Button) dialog.getScene().lookup("#blacklistBtn")).fire());

        waitFor(() -> Files.exists(FxTestSupport.settingsFile()));
        waitFor(() -> {
            try {
                return Files.readString(FxTestSupport.settingsFile()).contains("<blacklist>x?y.txt</blacklist>");
            } catch (final java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    void errorCMISRenameNumbersATakenNameThatHoldsAPercentSign() throws Exception {
        FxTestSupport.useStubSettings(localDir);
        DependencyInjector.getInstance(SyncManager.class).connectEndpoints();
        // Both the invalid name and the name it would be renamed to exist. The rename must pick
        // the next numbered name, 5%b-1.txt, keeping the % as it is and leaving the existing
        // file's content ("y") untouched.
        Files.writeString(localDir.resolve("5%:b.txt"), "x");
        Files.writeString(localDir.resolve("5%b.txt"), "y");
        final Stage dialog = openErrorCMIS("/5%:b.txt");
        onFx(() -> ((Button) dialog.getScene().lookup("#renameBtn")).fire());

        waitFor(() -> Files.exists(localDir.resolve("5%b-1.txt")));
        assertEquals("y", Files.readString(localDir.resolve("5%b.txt")));
    }

    /**
     * Records an invalid-name error for the local object and opens its ErrorCMIS dialog.
     */
    private static Stage openErrorCMIS(final String objectId) throws Exception {
        final ActionController actions = DependencyInjector.getInstance(ActionController.class);
        // errorAction returns the uuid of the new action. The stored Action is fetched by that
        // uuid from ActionModel.
        final Action action = DependencyInjector.getInstance(de.gartevan.calvasync.index.ActionModel.class).getAction(actions
                .errorAction(Action.UPLOAD, objectId, Action.TYPEFILE, Action.STATUS_CODE_INVALID_CHARACTER, "invalid", Location.LOCAL));
        // This uses the injector's ActionWindowView instance, not one loaded from FXML as in the
        // action window test.
        final ActionWindowView view = DependencyInjector.getInstance(ActionWindowView.class);

        // Queued with runLater because opening the dialog might not return until it closes. The
        // stage is then found by its title.
        javafx.application.Platform.runLater(() -> view.openErrorCMISDialog(action));
        final String title = Labels.getLabel("actionwindowview.errorcmis.title");
        waitFor(() -> findStage(title) != null);
        return onFx(() -> findStage(title));
    }

    private static CheckTreeView<String> treeOf(final Stage stage) {
        // CheckTreeView keeps the tree-view style class, so the first such node is taken as the
        // tree. The result is null while the scene has none, which the waitFor loops rely on.
        final Set<Node> nodes = stage.getScene().getRoot().lookupAll(".tree-view");
        return nodes.isEmpty() ? null : (CheckTreeView<String>) nodes.iterator().next();
    }

    private static TreeItem<String> child(final List<TreeItem<String>> items, final String text) {
        // Matches item values exactly. On a miss, the AssertionError lists all the items that were
        // there.
        return items.stream().filter(item -> text.equals(item.getValue())).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not in " + items));
    }
}
