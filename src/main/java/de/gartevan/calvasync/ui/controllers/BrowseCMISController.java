/*
 * Shows a modal JavaFX dialog where the user ticks which remote CMIS folders to sync, and returns
 * the paths left out. `requestNotSelectedFolders` loads the view, seeds the controller with the
 * current selected and excluded path sets, and calls `start`. `start` connects and reads the root
 * folder's first level in two chained `LongRunningOperation`s, then blocks until the dialog
 * closes. Tree items build their children only when first expanded, mixing displayable remote
 * folders, folders that exist only locally, and one pseudo-node for the loose files of a folder.
 * Each check or uncheck by the user runs `checked` or `unChecked`, which rewrite the
 * `selectedPaths` and `notSelectedPaths` sets so that each holds the highest paths fully in or
 * fully out. The `internCheck` flag keeps the change listener from reacting to check states the
 * code sets itself.
 */
package de.gartevan.calvasync.ui.controllers;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.ProxySettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.config.exceptions.LoadSettingsException;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointFactory;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.logic.endpoints.file.FileEndpoint;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.util.CMISConnection;
import de.gartevan.calvasync.util.LongRunningOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.controlsfx.control.CheckModel;
import org.controlsfx.control.CheckTreeView;

public class BrowseCMISController {

    /**
     * Remote home folder; its child named after the lower-cased user is shown as the "my files"
     * node, and unchecking anything whose path starts with this string drops it from
     * `selectedPaths`.
     */
    private static final String HOME_PATH = "/home";

    /**
     * Suffix that names the pseudo-node for the files directly inside a folder, e.g.
     * "/workspace/a" gives "/workspace/a:files".
     */
    private static final String FILES_IDENTIFIER = ":files";
    /**
     * Path of the tree root; in `selectedPaths` it means everything is selected, in
     * `notSelectedPaths` it means nothing is.
     */
    private static final String BASE_PATH = "/";
    private static final String FILE_NODE = "browse.cmis.filenode";
    /**
     * Used in prefix tests so that a ":files" node counts as a child of its folder, just as a "/"
     * subpath does.
     */
    private static final String FILE_SEPARATOR = ":";
    private static final String FOLDER_SEPARATOR = "/";
    private static final Logger log = Logger.getLogger(BrowseCMISController.class);
    private static final int CONNECTION_ERROR_DIALOG_WIDTH = 500;

    /**
     * Icons are loaded once when the class loads and shared by every cell.
     */
    private static final Image foldercollapseimage = new Image(BrowseCMISController.class
            .getResourceAsStream("/image/folder-icon.png"));
    private static final Image fileImage = new Image(BrowseCMISController.class
            .getResourceAsStream("/image/file-icon.png"));
    private static final Image folderReadOnlyImage = new Image(BrowseCMISController.class
            .getResourceAsStream("/image/folderreadonly-icon.png"));

    private Stage stage;
    @FXML
    private HBox cmisTreeHBox;
    @FXML
    private Label syncRemovedLabel;
    /**
     * Built in `start` and placed into `cmisTreeHBox`, not injected from the FXML.
     */
    private CheckTreeView<String> cmisTreeView = null;
    /**
     * Highest paths excluded from sync; set through `setNotSelectedPaths` before `start`, and
     * returned to the caller after Select.
     */
    private Set<String> notSelectedPaths;
    /**
     * Highest paths fully included in sync; set through `setSelectedPaths` before `start`.
     */
    private Set<String> selectedPaths;
    private String remoteUsername;
    private final CMISConnection cmisConnection;
    /**
     * True while code applies check states itself, so the checked-items listener skips those
     * changes instead of treating them as user clicks.
     */
    private boolean internCheck = false;
    /**
     * Set only by `handleSelect`; it decides whether `requestNotSelectedFolders` returns the
     * edited exclusions or the original ones.
     */
    private boolean selected = false;

    @Inject
    public BrowseCMISController(final CMISConnection cmisConnection) {
        this.cmisConnection = cmisConnection;
    }

    @FXML
    private void handleCancel() {
        this.stage.close();
    }

    @FXML
    public void handleSelect() {
        final SettingsModel settings = DependencyInjector.getInstance(SettingsModel.class);
        final ConnectionSettings connectionSettings = settings.getConnectionSettings();
        connectionSettings.setFoldersToSyncList(new ArrayList<>(this.selectedPaths));
        this.selected = true;
        this.stage.close();
    }

    protected Set<String> getSelectedPaths() {
        return this.selectedPaths;
    }

    public void setDialogStage(final Stage dialogStage) {
        this.stage = dialogStage;
    }

    /**
     * Builds a browser-binding session with a 30 000 ms connect timeout; proxy credentials are
     * passed only when both user and password are non-empty.
     */
    protected Session createCMISSession(final String baseURL, final String user, final String password,
            final String repository, final String proxyUsername, final String proxyPassword) {
        final SessionFactory factory = SessionFactoryImpl.newInstance();
        final Map<String, String> parameter = new HashMap<>();

        // user credentials
        parameter.put(SessionParameter.USER, user);
        parameter.put(SessionParameter.PASSWORD, password);

        // connection settings
        parameter.put(SessionParameter.BROWSER_URL, baseURL);
        parameter.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameter.put(SessionParameter.REPOSITORY_ID, repository);
        parameter.put(SessionParameter.CONNECT_TIMEOUT, "30000");

        if (StringUtils.isNotEmpty(proxyUsername) && StringUtils.isNotEmpty(proxyPassword)) {
            parameter.put(SessionParameter.PROXY_USER, proxyUsername);
            parameter.put(SessionParameter.PROXY_PASSWORD, proxyPassword);
        }

        return factory.createSession(parameter);
    }

    /**
     * Requires `setDialogStage`, `setSelectedPaths` and `setNotSelectedPaths` to have been called
     * first, since the stage, the label box and both sets are used right away. Blocks in
     * `showAndWait` until the dialog closes.
     */
    public void start(final Endpoint remoteEndpoint, final String proxyUsername,
            final String proxyPassword) {
        this.remoteUsername = remoteEndpoint.getUser();
        this.cmisTreeView = new CheckTreeView<>();
        this.cmisTreeHBox.getChildren().add(this.cmisTreeView);
        HBox.setHgrow(this.cmisTreeView, Priority.ALWAYS);
        this.stage.centerOnScreen();

        // Keeps the checkbox graphic and adds an icon beside it. A collapsed `LazyTreeItem`
        // reports itself as not a leaf, so folders get the folder icon; the files pseudo-node is
        // always a leaf and gets the file icon. Calling `isLeaf` on an expanded item that has not
        // loaded yet loads its children.
        this.cmisTreeView.setCellFactory(param -> new CheckBoxTreeCell<>() {
            @Override
            public void updateItem(final String item, final boolean empty) {
                super.updateItem(item, empty);

                if (!empty && item != null) {
                    setText(item);
                    final Node defaultGraphic = super.getGraphic();

                    final TreeItem<String> treeItem = getTreeItem();
                    if (treeItem instanceof LazyTreeItem) {
                        final LazyTreeItem lazy = (LazyTreeItem) treeItem;
                        final Image icon;
                        if (lazy.isLeaf()) {
                            icon = fileImage;
                        } else {
                            icon = foldercollapseimage;
                        }
                        final HBox box = new HBox(5, defaultGraphic, new ImageView(icon));
                        setGraphic(box);
                    } else {
                        setGraphic(defaultGraphic);
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });

        final Consumer<Folder> rootFolderConsumer = rootFolder -> {
            // A null root means the connection failed and the error dialog is already queued, so
            // the tree simply stays empty.
            if (rootFolder == null) {
                return;
            }
            // The second operation reads the root's direct children and then fills the tree,
            // chained so it starts only once the root folder is known.
            Platform.runLater(() -> {
                final LongRunningOperation<List<Tree<FileableCmisObject>>> readFirstLevel = new LongRunningOperation<>(
                        () -> getFirstLevelChildren(rootFolder),
                        trees -> initTreeView(rootFolder, trees));
                readFirstLevel.execute(Labels.getLabel("browse.cmis.fetching.tree"), this.stage);

            });
        };

        // Opens the session and fetches the root folder in the background, passing the endpoint's
        // Azure settings through to `CMISConnection`.
        final LongRunningOperation<Folder> getRootFolderOperation = new LongRunningOperation<>(
                () -> fetchRootFolder(remoteEndpoint, proxyUsername, proxyPassword, remoteEndpoint.getUseAzure(), remoteEndpoint.getAuthority(), remoteEndpoint.getClientId()),
                rootFolderConsumer);
        getRootFolderOperation.execute(Labels.getLabel("browse.cmis.connectiontest"), this.stage);

        this.stage.showAndWait();
    }

    /**
     * Depth 1 returns only direct children. Any failure is logged and yields an empty list, so the
     * item just shows no remote children.
     */
    private List<Tree<FileableCmisObject>> getFirstLevelChildren(final Folder rootFolder) {
        try {
            return rootFolder.getFolderTree(1);
        } catch (final Exception e) {
            log.error("Cannot read tree", e);
            return Collections.emptyList();
        }
    }

    /**
     * On failure it logs, queues an info dialog on the FX thread, and returns null, which
     * `rootFolderConsumer` ignores.
     */
    private Folder fetchRootFolder(final Endpoint remoteEndpoint, final String proxyUsername,
            final String proxyPassword, final Boolean useAzure, final String authority, final String clientId) {
        final String cmisBaseUrl = remoteEndpoint.getDirectory();
        final String repository = remoteEndpoint.getRepository();
        final String username = remoteEndpoint.getUser();
        final String password = remoteEndpoint.getPassword();
        try {
            final Session session = this.cmisConnection.createNewSession(username, password, cmisBaseUrl,
                    repository, proxyUsername, proxyPassword, useAzure, authority, clientId);
            return session.getRootFolder();
        } catch (final Exception e) {
            log.error("Cannot browse the CMIS repository", e);
            Platform.runLater(() -> Dialogs.showInfoSynchron(
                    Labels.getLabel("browsecmiscontroller.error.no.connection"), CONNECTION_ERROR_DIALOG_WIDTH));
            return null;
        }
    }

    private void initTreeView(final Folder rootFolder, final List<Tree<FileableCmisObject>> trees) {
        // The root's label is the repository root path, normally "/", which `getPathString` relies
        // on. Initial check states are applied before the listener is added, so they never reach
        // `checked` or `unChecked`.
        Platform.runLater(() -> {
            final LazyTreeItem rootItem = new LazyTreeItem(rootFolder.getPath(), trees);
            this.cmisTreeView.setRoot(rootItem);
            this.cmisTreeView.setShowRoot(true);
            setCheckedStatus(rootItem);

            final ObservableList<TreeItem<String>> checkedItems = this.cmisTreeView.getCheckModel()
                    .getCheckedItems();
            // Per change, removals go to `unChecked` and otherwise additions go to `checked`. Once
            // `internCheck` is seen, processing of the remaining sub-changes stops.
            checkedItems.addListener((ListChangeListener.Change<? extends TreeItem<String>> change) -> {
                while (change.next()) {
                    if (this.internCheck) {
                        break;
                    }
                    if (change.getRemovedSize() > 0) {
                        for (final TreeItem<String> tree : change.getRemoved()) {
                            unChecked((LazyTreeItem) tree);
                        }
                    } else if (change.getAddedSize() > 0) {
                        for (final TreeItem<String> tree : change.getAddedSubList()) {
                            checked((LazyTreeItem) tree);
                        }
                    }
                }
            });
        });
    }

    /**
     * Decides what leads to a selected directory when unchecked.
     *
     * @param tree
     *            The tree item that was unchecked
     */
    protected void unChecked(final BrowseCMISController.LazyTreeItem tree) {
        // Example: unchecking "/workspace/a" drops every excluded path under it and adds
        // "/workspace/a" itself, then removes it and its descendants from `selectedPaths`. The
        // ancestor walk below then rebalances both sets.
        final String removedPath = tree.getPathString();
        this.notSelectedPaths.removeAll(getChildrenFromSet(this.notSelectedPaths, removedPath));
        this.notSelectedPaths.add(removedPath);
        this.selectedPaths.removeAll(getChildrenFromSet(this.selectedPaths, removedPath));
        this.selectedPaths.remove(removedPath);

        if (removedPath.startsWith(HOME_PATH)) {
            this.selectedPaths.remove(HOME_PATH);
        }

        final AtomicReference<LazyTreeItem> parent = new AtomicReference<>();
        final List<String> removeParents = new ArrayList<>();
        parent.set(tree);
        // Unchecking the root resets the sets to "nothing selected": exclusions become just "/",
        // and selections become empty.
        if (!BASE_PATH.equals(removedPath)) {
            removeParentsFromList(parent, removeParents);
        } else {
            this.notSelectedPaths.clear();
            this.notSelectedPaths.add(BASE_PATH);
            this.selectedPaths.clear();
        }

        this.selectedPaths.removeAll(removeParents);
        showSyncRemovedInfo();
    }

    /**
     * Climbs from the item to the root; the walk ends after processing the ancestor whose path is
     * "/". At each ancestor, if every child is excluded, those exclusions are folded into the
     * ancestor's own path. The ancestor is no longer wholly selected, so it leaves
     * `selectedPaths`. If the ancestor is not wholly excluded, each child with no exclusion at or
     * below it is added to `selectedPaths` on its own. Example: with selected {"/workspace"},
     * unchecking "/workspace/a" adds sibling "/workspace/b" and "/workspace:files" to the
     * selection in place of "/workspace".
     */
    private void removeParentsFromList(final AtomicReference<LazyTreeItem> parent, final List<String> removeParents) {
        do {
            parent.set(getParent(parent.get()));
            final String parentPath = parent.get().getPathString();
            if (onlyHasUnselectedChildren(parent)) {
                this.notSelectedPaths.removeAll(getChildrenFromSet(this.notSelectedPaths, parentPath));
                this.notSelectedPaths.add(parentPath);
            }
            removeParents.add(parentPath);
            this.selectedPaths.remove(parentPath);

            if (!this.notSelectedPaths.contains(parentPath)) {
                parent.get().getChildren().stream().filter(LazyTreeItem.class::isInstance)
                        .map(LazyTreeItem.class::cast)
                        .filter(child -> !this.notSelectedPaths.contains(child.getPathString()))
                        .filter(child -> getChildrenFromSet(this.notSelectedPaths, child.getPathString()).isEmpty())
                        .forEach(child -> this.selectedPaths.add(child.getPathString()));
            }
        } while (!BASE_PATH.equals(parent.get().getPathString()));
    }

    /**
     * Only `LazyTreeItem` children are considered; a folder with none counts as having only
     * unselected children.
     */
    private boolean onlyHasUnselectedChildren(final AtomicReference<LazyTreeItem> parent) {
        return parent.get().getChildren().stream().filter(LazyTreeItem.class::isInstance)
                .map(LazyTreeItem.class::cast)
                .allMatch(child -> this.notSelectedPaths.contains(child.getPathString()));
    }

    /**
     * Returns null for the root, whose parent is null.
     */
    protected LazyTreeItem getParent(final LazyTreeItem item) {
        return (BrowseCMISController.LazyTreeItem) item.getParent();
    }

    /**
     * Decides what leads to a selected directory when checked.
     *
     * @param tree
     *            The tree item that was checked
     */
    protected void checked(final BrowseCMISController.LazyTreeItem tree) {
        // `findAny` returns one excluded path that is an ancestor of the checked item, or "/"
        // itself; when several match, which one it returns is unspecified.
        final String addedPath = tree.getPathString();
        final Optional<String> highestParent = this.notSelectedPaths.stream()
                .filter(path -> (addedPath.startsWith(path + FOLDER_SEPARATOR)
                || addedPath.startsWith(path + FILE_SEPARATOR) || BASE_PATH.equals(path)))
                .findAny();
        final List<String> delete = new ArrayList<>();

        // For a non-root item, it climbs to that excluded ancestor. At each step the ancestor's
        // blanket exclusion is split into exclusions of all its children plus its ":files" node,
        // and the ancestor is queued for removal. Example: with excluded {"/workspace"}, checking
        // "/workspace/a" (siblings b and ":files") ends with excluded {"/workspace/b",
        // "/workspace:files"} and selected {"/workspace/a"}.
        if (!BASE_PATH.equals(tree.getPathString())) {
            final AtomicReference<LazyTreeItem> parent = new AtomicReference<>();
            parent.set(getParent(tree));

            while (parent.get().getPathString() != null && highestParent.isPresent()) {
                putAllChildrenOnNotSelectedPathsList(parent);
                delete.add(parent.get().getPathString());
                if (parent.get().getPathString().equals(highestParent.get())) {
                    break;
                } else {
                    parent.set(getParent(parent.get()));
                }
            }
            removeAllParents(delete);
            removeItemAndChildren(tree, addedPath);

        } else {
            // Checking the root selects everything and clears every exclusion.
            this.notSelectedPaths.clear();
            this.selectedPaths.clear();
            this.selectedPaths.add(BASE_PATH);
        }
    }

    /**
     * Each queued ancestor leaves the exclusions. When no exclusion remains under it (for "/",
     * none at all), the ancestor as a whole joins `selectedPaths`.
     */
    private void removeAllParents(final List<String> delete) {
        for (final String del : delete) {
            this.notSelectedPaths.remove(del);
            if (this.notSelectedPaths.stream().noneMatch(
                    path -> path.startsWith(del + FOLDER_SEPARATOR) || path.startsWith(del + FILES_IDENTIFIER)
                    || del.equals(BASE_PATH) && path.startsWith(BASE_PATH))) {
                this.notSelectedPaths.stream()
                        .filter(path -> path.startsWith(del + FOLDER_SEPARATOR)
                        || path.startsWith(del + FILES_IDENTIFIER))
                        .forEach(path -> this.selectedPaths.remove(path));
                this.selectedPaths.add(del);
            }
        }
    }

    /**
     * Collects the descendants of `parent` held in `set`: paths starting with parent+"/" or
     * parent+":", or for "/" every path starting with "/". For "/workspace" this matches
     * "/workspace/a" and "/workspace:files" but not "/workspaces" or "/workspace" itself. A new
     * list is returned, so callers can `removeAll` it from the same set they scanned.
     */
    private List<String> getChildrenFromSet(final Set<String> set, final String parent) {
        final List<String> returnList = new ArrayList<>();
        set.stream().filter(path -> path.startsWith(parent + FOLDER_SEPARATOR)
                || path.startsWith(parent + FILE_SEPARATOR)
                || parent.equals(BASE_PATH) && path.startsWith(BASE_PATH))
                .forEach(returnList::add);
        return returnList;
    }

    /**
     * Clears exclusions at and below the item and drops selections below it, since the item now
     * covers them. If no selected path already covers the item, the item is added. If that makes
     * all its sibling items selected, they are merged into the parent's path, one level up only.
     * Needs a non-null parent, so it is never called for the root.
     */
    private void removeItemAndChildren(final LazyTreeItem tree, final String addedPath) {
        this.notSelectedPaths.removeAll(getChildrenFromSet(this.notSelectedPaths, addedPath));
        this.notSelectedPaths.remove(addedPath);
        this.selectedPaths.removeAll(getChildrenFromSet(this.selectedPaths, addedPath));

        final String parentPath = getParent(tree).getPathString();
        if (this.selectedPaths.stream()
                .noneMatch(parent -> addedPath.startsWith(parent + FOLDER_SEPARATOR)
                || addedPath.startsWith(parent + FILE_SEPARATOR) || parent.equals(BASE_PATH))) {
            this.selectedPaths.add(addedPath);

            if (getParent(tree).getChildren().stream().filter(LazyTreeItem.class::isInstance)
                    .map(LazyTreeItem.class::cast)
                    .allMatch(child -> this.selectedPaths.contains(child.getPathString()))) {
                this.selectedPaths.removeAll(getChildrenFromSet(this.selectedPaths, parentPath));
                this.selectedPaths.add(parentPath);
            }
        }
    }

    /**
     * The root never gets a ":files" exclusion, matching `addFileNode`, which gives it no files
     * node.
     */
    private void putAllChildrenOnNotSelectedPathsList(final AtomicReference<LazyTreeItem> parent) {
        parent.get().getChildren().stream().filter(LazyTreeItem.class::isInstance).map(LazyTreeItem.class::cast)
                .forEach(child -> this.notSelectedPaths.add(child.getPathString()));
        if (!parent.get().getPathString().equals(BASE_PATH)) {
            this.notSelectedPaths.add(parent.get().getPathString() + FILES_IDENTIFIER);
        }
    }

    /**
     * Applies the state to the item and recurses through its current children; `getChildren` may
     * load them if the item is expanded.
     */
    private void setCheckedStatus(final TreeItem<String> root) {
        setCheckedStatus(this.cmisTreeView.getCheckModel(), (LazyTreeItem) root);
        for (final TreeItem<String> child : root.getChildren()) {
            setCheckedStatus(child);
        }
    }

    /**
     * Resolves each item to one of three states. With "/" selected, every item is checked. Items
     * unrelated to any selected path are cleared. Items with an excluded path somewhere below them
     * become indeterminate. All other items are checked. Example: selected {"/workspace/a"} and
     * excluded {"/workspace/b"} make "/workspace" indeterminate.
     */
    private void setCheckedStatus(final CheckModel<TreeItem<String>> checkModel, final LazyTreeItem item) {
        if (this.selectedPaths.contains(BASE_PATH)) {
            checkModel.check(item);
        } else {
            if (itemShouldNotBeSelected(item)) {
                checkModel.clearCheck(item);
            } else {
                if (this.notSelectedPaths.parallelStream()
                        .anyMatch(path -> path.contains(item.getPathString() + FOLDER_SEPARATOR)
                        || path.contains(item.getPathString() + FILES_IDENTIFIER))
                        || BASE_PATH.equals(item.getPathString()) && this.notSelectedPaths.parallelStream()
                                .anyMatch(path -> path.contains(item.getPathString()))) {
                    item.setIndeterminate(true);
                } else {
                    checkModel.check(item);
                }
            }
        }
    }

    /**
     * An item counts as related to a selection when a selected path equals it, is its ancestor or
     * descendant, or is its ":files" node or the folder of its ":files" node. The root counts as
     * related unless "/" is excluded.
     */
    private boolean itemShouldNotBeSelected(final LazyTreeItem item) {
        final String itemPath = item.getPathString();

        if (this.selectedPaths != null) {
            return this.selectedPaths.parallelStream()
                    .noneMatch(path -> path.equals(itemPath) || itemPath.startsWith(path + FOLDER_SEPARATOR)
                    || path.startsWith(itemPath + FOLDER_SEPARATOR)
                    || (itemPath.equals(path + FILES_IDENTIFIER)) || (path.equals(itemPath + FILES_IDENTIFIER))
                    || (itemPath.equals(BASE_PATH)
                    && this.notSelectedPaths.stream().noneMatch(path1 -> path1.equals(BASE_PATH))));
        }

        // Reached only when `selectedPaths` is null: here the item is unselected when it lies at
        // or under an excluded path, or when "/" is excluded.
        return this.notSelectedPaths.parallelStream().anyMatch(path -> BASE_PATH.equals(path)
                || path.equals(itemPath) || itemPath.startsWith(path + FOLDER_SEPARATOR)
                || (itemPath.equals(path + FILES_IDENTIFIER)))
                ;
    }

    protected void showSyncRemovedInfo() {
        // Once shown after an uncheck, the label stays visible for the rest of the dialog.
        this.syncRemovedLabel.setVisible(true);
    }

    @SuppressWarnings("unused")
    private boolean isReadonly(final CmisObject object) {
        final AllowableActions actions = object.getAllowableActions();
        final Set<Action> actionSet = actions.getAllowableActions();
        final List<Action> requiredActions = new ArrayList<>();
        requiredActions.add(Action.CAN_CREATE_FOLDER);
        requiredActions.add(Action.CAN_CREATE_DOCUMENT);

        return !actionSet.containsAll(requiredActions);
    }

    public Set<String> getNotSelectedPaths() {
        return this.notSelectedPaths;
    }

    public void setNotSelectedPaths(final Set<String> notSelectedPaths) {
        this.notSelectedPaths = notSelectedPaths;
    }

    public void setSelectedPaths(final Set<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }

    /**
     * Only "/home" itself, "/home/<lower-cased user>" and "/workspace", with their subtrees, are
     * displayed. For user "Alice", "/home/alice/x" is shown, while "/home/bob" and "/shared" are
     * not.
     */
    private boolean shouldFolderBeDisplayed(final String path) {
        final String user = getRemoteUsername();
        final List<String> allowedDirectly = Collections.singletonList(HOME_PATH);
        final List<String> allowedWithSubtree = Arrays.asList(HOME_PATH + FOLDER_SEPARATOR + user, "/workspace");

        final boolean isAllowedDirectly = allowedDirectly.contains(path);
        final boolean isAllowedWithSubtree = allowedWithSubtree
                .parallelStream()
                .anyMatch(allowedPath -> (path.equals(allowedPath)
                || path.startsWith(allowedPath + FOLDER_SEPARATOR)));

        return isAllowedDirectly || isAllowedWithSubtree;
    }

    protected String getRemoteUsername() {
        // Lower-cased so that folder-name and path comparisons against the home folder match
        // regardless of the endpoint's casing.
        return this.remoteUsername.toLowerCase();
    }

    /**
     * Opens the modal dialog on the given selection and returns the excluded paths once it closes;
     * without Select, the given ones. If the view fails to load, an empty set is returned.
     */
    public static Set<String> requestNotSelectedFolders(final Selection selection,
            final ConnectionSettings settings) {
        try {
            final FXMLLoader loader = Dialogs.createLoader("/view/BrowseCMISDialog.fxml");
            final AnchorPane page = loader.load();

            final Stage stage = Dialogs
                    .initStage(Labels.getLabel("browsecmiscontroller.selective.sync"), null, page);

            stage.initModality(Modality.APPLICATION_MODAL);

            final BrowseCMISController controller = loader.getController();
            controller.setDialogStage(stage);
            // The controller edits copies, so the caller's `Selection` is untouched unless Select
            // is pressed and the returned set is used.
            controller.setSelectedPaths(new HashSet<>(selection.getSelectedPaths()));
            controller.setNotSelectedPaths(new HashSet<>(selection.getNonSelectedPaths()));

            final Endpoint remoteEndpoint = settings.getRemoteEndpoint();

            final ProxySettings proxySettings = settings.getProxySettings();
            final ProxyAuthenticationCredentials creds = proxySettings.getAuthenticationCredentials();
            // Returns only after the dialog is closed, because `start` ends in `showAndWait`.
            controller.start(remoteEndpoint, creds.getUser(), creds.getPassword());

            return controller.selected ? controller.getNotSelectedPaths() : selection.getNonSelectedPaths();
        } catch (final IOException e) {
            log.error(e.getMessage(), e);
        }
        return Collections.emptySet();
    }

    /**
     * Always a leaf: stands for the files lying directly in its parent folder. Its path is the
     * parent's path plus ":files", and it never has children.
     */
    private final class LazyFileTreeItem extends LazyTreeItem {

        private final ObservableList<TreeItem<String>> emptyChildren = FXCollections.emptyObservableList();

        public LazyFileTreeItem() {
            super(Labels.getLabel(FILE_NODE), Collections.emptyList());
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        @Override
        public String getPathString() {
            return ((LazyTreeItem) getParent()).getPathString() + FILES_IDENTIFIER;
        }

        @Override
        public ObservableList<TreeItem<String>> getChildren() {
            return this.emptyChildren;
        }
    }

    /**
     * A check-box tree node that holds the remote first-level tree fetched when it was created and
     * builds its child nodes on first expansion. Nodes for folders that exist only locally carry
     * null `childObjects`, so they get no remote children.
     */
    protected class LazyTreeItem extends CheckBoxTreeItem<String> {

        private boolean hasLoadedChildren = false;
        private final List<Tree<FileableCmisObject>> childObjects;

        public LazyTreeItem(final String itemText, final List<Tree<FileableCmisObject>> childObjects) {
            super(itemText);
            this.childObjects = childObjects;
        }

        @Override
        public ObservableList<TreeItem<String>> getChildren() {
            // Children load only once the node is expanded, so collapsed branches cause no remote
            // or local lookups.
            if (!this.hasLoadedChildren && isExpanded()) {
                loadChildren();
                return super.getChildren();
            } else {
                return super.getChildren();
            }
        }

        @Override
        public boolean isLeaf() {
            // A collapsed node claims to have children so the expand arrow appears; whether it
            // really has any is known only after loading.
            if (!isExpanded()) {
                return false;
            } else if (this.hasLoadedChildren) {
                return super.getChildren().isEmpty();
            }

            loadChildren();
            return super.getChildren().isEmpty();
        }

        private void loadChildren() {
            // The flag is set first because the `getChildren()` call further down re-enters the
            // overridden method, which would start another load if the flag were still false.
            this.hasLoadedChildren = true;

            final List<LazyTreeItem> childList = new ArrayList<>();
            // The root gets no local-only children; they are merged in only below it.
            if (!getPathString().equals(BASE_PATH)) {
                final List<SyncObject> localChildren = getLocalChildren();
                if (localChildren != null) {
                    childList.addAll(addOnlyLocalChildren(localChildren));
                }
            }

            if (this.childObjects != null) {
                for (final Tree<FileableCmisObject> childTree : this.childObjects) {
                    if (childTree.getItem() instanceof Folder) {
                        childList.add(addNewSubfolderIfAllowed(childTree));
                    }
                }
            }
            // Hidden remote folders come back as null from `addNewSubfolderIfAllowed` and are
            // dropped here.
            List<LazyTreeItem> childListWithoutNull = childList.stream().filter(Objects::nonNull).collect(Collectors.toList());

            childListWithoutNull.sort((o1, o2) -> o1.getPathString().compareTo(o2.getPathString()));
            getChildren().addAll(childListWithoutNull);

            // Each new child's state is applied with `internCheck` set. The parent is re-evaluated
            // too, since a new child can change it between checked and indeterminate.
            for (final LazyTreeItem lazyTreeItem : childListWithoutNull) {
                BrowseCMISController.this.internCheck = true;
                setCheckedStatus(lazyTreeItem);
                setCheckedStatus(lazyTreeItem.getParent());
                BrowseCMISController.this.internCheck = false;

            }
            // Added after sorting, so the files node always comes last.
            addFileNode();
        }

        /**
         * Starts from the names of the local children and removes those that match a remote child
         * or this node itself, once remote paths are translated to local naming. "/home/<user>"
         * becomes "/" plus the my-files label, and "/workspace" becomes "/" plus the workspace
         * label. The remaining names are folders present only locally and get their own nodes.
         */
        protected List<LazyTreeItem> addOnlyLocalChildren(final List<SyncObject> localChildren) {
            final List<LazyTreeItem> childList = new ArrayList<>();
            final List<String> childStrings = new ArrayList<>();
            localChildren.stream().forEach(child -> childStrings.add(child.getName()));

            if (this.childObjects != null) {
                this.childObjects.stream().map(child -> (Folder) child.getItem())
                        .forEach(child -> childStrings.remove(child.getPath().replace(
                        HOME_PATH + FOLDER_SEPARATOR + getRemoteUsername(),
                        FOLDER_SEPARATOR + Labels.getLabel("settingsmodel.my.files"))));
                childStrings.remove(getPathString().replace(
                        HOME_PATH + FOLDER_SEPARATOR + getRemoteUsername(),
                        FOLDER_SEPARATOR + Labels.getLabel("settingsmodel.my.files")));

                this.childObjects.stream().map(child -> (Folder) child.getItem())
                        .forEach(child -> childStrings.remove(child.getPath().replace("/workspace",
                        FOLDER_SEPARATOR + Labels.getLabel("settingsmodel.workspace"))));
                childStrings.remove(getPathString().replace("/workspace",
                        FOLDER_SEPARATOR + Labels.getLabel("settingsmodel.workspace")));
            }

            final List<SyncObject> addList = localChildren.stream()
                    .filter(child -> childStrings.contains(child.getName())).collect(Collectors.toList());
            if (!addList.isEmpty()) {
                for (final SyncObject syncObject : addList) {
                    BrowseCMISController.this.internCheck = true;
                    final LazyTreeItem child = new LazyTreeItem(getNameOfLocalFolder(syncObject), null);
                    childList.add(child);
                    BrowseCMISController.this.internCheck = false;
                }
            }

            return childList;
        }

        /**
         * Returns the text after the last '/', scanning from the end. "/a/b" gives "b". When
         * nothing follows the slash, or the only slash is at index 0, the whole name is returned:
         * "a/" and "/x" come back unchanged.
         */
        protected String getNameOfLocalFolder(final SyncObject syncObject) {
            final List<Character> nameList = new ArrayList<>();
            final char[] nameArray = syncObject.getName().toCharArray();
            for (int i = nameArray.length - 1; i > 0; i--) {
                if (nameArray[i] != '/') {
                    continue;
                }

                for (int j = i + 1; j < nameArray.length; j++) {
                    nameList.add(nameArray[j]);
                }
                break;
            }

            if (nameList.isEmpty()) {
                return syncObject.getName();
            }

            return nameList.stream().map(String::valueOf).collect(Collectors.joining());
        }

        /**
         * Loads a fresh `SettingsModel` from storage on every call and returns null if loading
         * fails. It connects the local endpoint and maps this node's remote path to local naming
         * the same way `addOnlyLocalChildren` does. It then lists one level of the matching local
         * folder, whose source endpoint must be a `FileEndpoint`.
         */
        private List<SyncObject> getLocalChildren() {
            List<SyncObject> localTree = null;
            final SettingsModel settingsModel = new SettingsModel();
            try {
                settingsModel.loadSettings();
            } catch (final LoadSettingsException e1) {
                return localTree;
            }

            final ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
            try {
                final EndpointInterface local = createEndpointInterface(connectionSettings.getLocalEndpoint());

                String folderName = getPathString();
                folderName = folderName.replace(HOME_PATH + FOLDER_SEPARATOR + getRemoteUsername(),
                        FOLDER_SEPARATOR + Labels.getLabel("settingsmodel.my.files")).replace("/workspace",
                        FOLDER_SEPARATOR + Labels.getLabel("settingsmodel.workspace"));
                SyncObject localFolder = local.getSyncObject(folderName);

                if (localFolder != null) {
                    File folder = new File(localFolder.getFullPath());
                    FileEndpoint fileEndpoint = (FileEndpoint) localFolder.getSourceEndpoint();
                    localTree = fileEndpoint.browseOnlyOneLevel(folder);
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                log.error("Failed to create endpoint interface", e);
            } catch (IOException e) {
                log.error("Error while getting the file path", e);
            }

            if (localTree != null) {
                // The first entry of the one-level listing is discarded before returning.
                localTree.remove(0);
            }

            return localTree;
        }

        private LazyTreeItem addNewSubfolderIfAllowed(final Tree<FileableCmisObject> tree) {
            if (shouldFolderBeDisplayed(((Folder) tree.getItem()).getPath())) {
                return addNewSubFolder(tree);
            }
            return null;
        }

        /**
         * Each displayed child gets its own first-level tree right away, one remote call per
         * child, so it can build its children later without going back to this node. "/home" is
         * labelled as my files, and its tree is swapped for that of the child whose name equals
         * the lower-cased user, so the user's home contents appear directly under it.
         */
        private LazyTreeItem addNewSubFolder(final Tree<FileableCmisObject> tree) {
            BrowseCMISController.this.internCheck = true;

            final Folder folder = (Folder) tree.getItem();
            String childFolderName = folder.getName();

            List<Tree<FileableCmisObject>> folderTree = getFirstLevelChildren(folder);
            if (HOME_PATH.equals(folder.getPath())) {
                childFolderName = Labels.getLabel("settingsmodel.my.files");
                for (final Tree<FileableCmisObject> homeChild : folderTree) {
                    if (homeChild.getItem().getName().equals(BrowseCMISController.this.getRemoteUsername())) {
                        folderTree = getFirstLevelChildren((Folder) homeChild.getItem());
                    }
                }
            } else if ("/workspace".equals(folder.getPath())) {
                childFolderName = Labels.getLabel("settingsmodel.workspace");
            }

            final LazyTreeItem child = new LazyTreeItem(childFolderName, folderTree);
            BrowseCMISController.this.internCheck = false;
            return child;
        }

        protected EndpointInterface createEndpointInterface(final Endpoint endpoint)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            return createEndpointInterface(endpoint, null);
        }

        /**
         * The endpoint type must name an `EndpointFactory` class with a public no-argument
         * constructor. The created endpoint is connected before it is returned.
         */
        protected EndpointInterface createEndpointInterface(final Endpoint endpoint,
                final ProxyAuthenticationCredentials proxyAuthCred)
                throws InstantiationException, IllegalAccessException, ClassNotFoundException {
            final EndpointFactory epf = (EndpointFactory) Class.forName(endpoint.getType()).newInstance();
            final EndpointInterface endpointInterface = epf.createInstance(endpoint, proxyAuthCred);
            endpointInterface.connect();
            return endpointInterface;
        }

        private void addFileNode() {
            String pathString = getPathString();
            // "/" and "/home" get no files node. The user's home node resolves to "/home/<user>",
            // so it does get one.
            if (!(BASE_PATH.equals(pathString) || HOME_PATH.equals(pathString))) {
                final LazyFileTreeItem item = new LazyFileTreeItem();
                getChildren().add(item);
                setCheckedStatus(item);
            }
        }

        private String getHomePath() {
            // No leading slash, because `getPathString` adds one when it joins this value onto the
            // root "/".
            return HOME_PATH.substring(1) + FOLDER_SEPARATOR + getRemoteUsername();
        }

        /**
         * Joins unmasked values from this node up to the root with "/", and a root whose value is
         * "/" adds only the separator. Example: root "/", then the workspace label, then "a" gives
         * "/workspace/a". Every ancestor must be a `LazyTreeItem`.
         */
        public String getPathString() {
            LazyTreeItem item = this;
            String path = item.getUnmaskedValue();
            while ((item = (LazyTreeItem) item.getParent()) != null) {
                final StringBuilder sb = new StringBuilder();
                final String unmaskedValue = item.getUnmaskedValue();
                if (!BASE_PATH.equals(unmaskedValue)) {
                    sb.append(unmaskedValue).append(FOLDER_SEPARATOR).append(path);
                } else {
                    sb.append(FOLDER_SEPARATOR).append(path);
                }
                path = sb.toString();
            }
            return path;
        }

        private String getUnmaskedValue() {
            // Turns display labels back into path segments: the my-files label becomes
            // "home/<user>" and the workspace label becomes "workspace"; any other value is used
            // as is.
            final String value = getValue();
            if (Labels.getLabel("settingsmodel.my.files").equals(value)) {
                return getHomePath();
            } else if (Labels.getLabel("settingsmodel.workspace").equals(value)) {
                return "workspace";
            }
            return value;
        }
    }
}
