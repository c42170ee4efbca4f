/*
 * Turns the settings' list of excluded server folders into a list of folders to sync by walking
 * the CMIS folder trees under the user's home and under "/workspace" through the given session.
 * migrate is the entry point. It runs getHomeSyncFolder for each root, which builds the list
 * bottom-up with getDescendants, getAllParents, lastFolderInTree, allChildrenSelected and
 * removeChildren, and then stores the result in settings. Every path lookup is a server call
 * through session.getObjectByPath.
 */
package de.gartevan.calvasync.migration;

import com.google.common.collect.Lists;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;

/**
 * Migration logic.
 *
 */
public class Migration {

    private final Endpoint endpoint;
    private final Session session;
    ConnectionSettings settings;

    /**
     * A depth of -1 asks the CMIS server for descendants at all levels.
     */
    private static final int NO_DESCENDANTS_LIMIT = -1;
    /**
     * Appended to a folder path when that folder is kept but some subfolder beneath it is not.
     */
    private static final String FILES_IDENTIFIER = ":files";

    private static final Logger log = Logger.getLogger(Migration.class);

    public Migration(Session session, ConnectionSettings settings, Endpoint endpoint) {

        this.endpoint = endpoint;
        this.session = session;
        this.settings = settings;
    }

    /**
     * Takes view gui settings folders not to sync list and sets the folders to sync list from it.
     *
     */
    public void migrate() {

        final List<String> selectedPathStrings = new ArrayList<>();

        // There is no valid connection given, so there is no folder on
        // server to sync
        if (settings.getFoldersNotToSyncList() == null) {
            // Without an exclusion list, the repository root "/" becomes the only folder to sync.
            selectedPathStrings.add("/");
            Dialogs.showInfoSynchron(Labels.getLabel("browsecmiscontroller.error.no.connection"), 0);
        } else {
            // If "/" itself is excluded, neither root is walked and an empty list is stored.
            if (!settings.getFoldersNotToSyncList().contains("/")) {

                // Lower-cased to match the stop condition in getAllParents, which compares against
                // the same string.
                final String homePath = "/home/" + endpoint.getUser().toLowerCase();
                final String workspacesPath = "/workspace";
                try {
                    // Each root is tried on its own, so a missing or forbidden home folder does
                    // not prevent the workspace from being added.
                    selectedPathStrings.addAll(getHomeSyncFolder(homePath));
                } catch (CmisPermissionDeniedException | CmisObjectNotFoundException e) {
                    log.info("Cannot access Home Folder", e);
                }
                try {
                    // The workspace goes through getHomeSyncFolder as well, so it gets the same
                    // ":files" handling.
                    selectedPathStrings.addAll(getHomeSyncFolder(workspacesPath));
                } catch (CmisPermissionDeniedException | CmisObjectNotFoundException e) {
                    log.info("Cannot access Workspace Folder", e);
                }
            }
        }
        settings.setFoldersToSyncList(selectedPathStrings);
    }

    /**
     * Shows dialog on given message label.
     */
    private void showInfoDialog(String label) {
        // setImplicitExit(false) keeps the JavaFX runtime alive once the dialog closes, and
        // runLater puts the dialog on the FX thread.
        Platform.setImplicitExit(false);
        Platform.runLater(new Runnable() {
            @Override public void run() {
                Dialogs.showInfoSynchron(Labels.getLabel(label), 500);
            }
        });
    }

    protected List<String> getWorkspaceSyncFolder(String workspacePath) {

        final List<String> notSyncList = settings.getFoldersNotToSyncList();
        final Folder workspaceFolder = (Folder) session.getObjectByPath(workspacePath);
        // The stream covers only the top-level entries of the descendant tree, which are the
        // direct children, documents included. An excluded workspacePath filters out everything.
        final List<String> folderToSyncList = workspaceFolder.getDescendants(NO_DESCENDANTS_LIMIT).stream()
                .map(obj -> obj.getItem().getPaths().get(0))
                .filter(path -> !notSyncList.contains(workspacePath) && !notSyncList.contains(path))
                .collect(Collectors.toList());
        // When every child folder is listed, they are replaced by the single workspace path.
        if (allChildrenSelected(workspaceFolder, folderToSyncList)) {
            removeChildren(workspaceFolder, folderToSyncList);
            folderToSyncList.add(workspacePath);
        }
        return folderToSyncList;
    }

    /**
     * Takes the given root folder and traverses it to find all folders. Folders whose child folders are not all
     * selected are added with the :files suffix.
     */
    protected List<String> getHomeSyncFolder(String root) {

        final List<String> homeSyncPaths = new ArrayList<>();
        final List<String> notSyncList = settings.getFoldersNotToSyncList();
        final List<String> allDescendantStrings = new ArrayList<>();
        // This is a substring test. A root that no exclusion mentions is synced whole, with no
        // server walk.
        if (notSyncList.stream().noneMatch(path -> path.contains(root))) {
            homeSyncPaths.add(root);
            return homeSyncPaths;
        }
        if (notSyncList.contains(root)) {
            return homeSyncPaths;
        }

        // Root goes first so that, after reversal, it is decided last.
        allDescendantStrings.add(root);
        final Folder rootFolder = (Folder) session.getObjectByPath(root);
        // Collects folder paths in pre-order, each parent before its subfolders.
        getDescendants(rootFolder, allDescendantStrings, true);
        // Reversal visits subfolders before their parents, so allChildrenSelected sees their
        // decisions. Example: root /home/ann has leaves a and b, and b is excluded. The loop skips
        // b, adds /home/ann/a, then finds b missing and adds "/home/ann:files".
        Lists.reverse(allDescendantStrings).forEach(path -> {
            final List<String> parents = getAllParents(path);
            Folder folder = (Folder) session.getObjectByPath(path);
            // A folder is skipped if it or any ancestor up to the root is excluded.
            if (!notSyncList.contains(path) && parents.stream().noneMatch(notSyncList::contains)) {
                if (lastFolderInTree(folder)) {
                    homeSyncPaths.add(path);
                } else if (allChildrenSelected(folder, homeSyncPaths) && !notSyncList.contains(path + FILES_IDENTIFIER)) {
                    // All subfolders are covered, so their entries collapse into the parent path.
                    removeChildren(folder, homeSyncPaths);
                    homeSyncPaths.add(path);
                } else if (!allChildrenSelected(folder, homeSyncPaths) && !notSyncList.contains(path + FILES_IDENTIFIER)) {
                    // The parent is kept with the suffix next to its selected subfolders.
                    homeSyncPaths.add(path + FILES_IDENTIFIER);
                }
            }
        });
        return homeSyncPaths;
    }

    /**
     * Takes current folder and removes all the children from the selected sync folders list.
     *
     */
    protected void removeChildren(Folder folder, List<String> fileIdentifierList) {

        final List<String> children = new ArrayList<>();
        getDescendants(folder, children, false);
        fileIdentifierList.removeAll(children);
    }

    /**
     * Takes parent folder and checks if all folders under it are marked to be synchronized.
     *
     */
    protected boolean allChildrenSelected(Folder folder, List<String> fileIdentifierList) {

        // Only direct children are checked. Documents never fail the test, because just folders
        // must be in the list.
        final List<String> childrenPathStrings = folder.getDescendants(NO_DESCENDANTS_LIMIT).stream()
                .map(child -> child.getItem().getPaths().get(0)).collect(Collectors.toList());
        for (final String path : childrenPathStrings) {
            if (!fileIdentifierList.contains(path) && session.getObjectByPath(path) instanceof Folder) { return false; }
        }
        return true;
    }

    /**
     * Checks if folder is deepest folder in tree.
     *
     */
    protected boolean lastFolderInTree(Folder folder) {

        // True when no direct child is a folder, including a folder with no children at all.
        final List<Tree<FileableCmisObject>> children = folder.getDescendants(NO_DESCENDANTS_LIMIT);
        for (final Tree<FileableCmisObject> child : children) {
            if (child.getItem() instanceof Folder) { return false; }
        }
        return true;
    }

    protected List<String> getAllParents(String path) {

        final List<String> parentList = new ArrayList<>();
        String parentPath = path;
        // Climbs through the first parent each time, and the stop path itself is the last element
        // added. A path that already equals home or "/workspace" yields an empty list.
        while (!parentPath.equals("/home/" + endpoint.getUser().toLowerCase())
                && !parentPath.equals("/workspace")) {
            final Folder currentFolder = (Folder) session.getObjectByPath(parentPath);
            final List<Folder> parents = currentFolder.getParents();
            if (!parents.isEmpty()) {
                final Folder parentFolder = parents.get(0);
                parentList.add(parentFolder.getPath());
                parentPath = parentFolder.getPath();
            } else {
                // A folder with no parents ends the climb, so the list holds only what was found
                // so far.
                log.info("GetParents returned empty list for node at path '" + parentPath + "'");
                break;
            }
        }
        return parentList;
    }

    protected void getDescendants(Folder root, List<String> allDescendantStrings,
            boolean getAllDescendants) {

        // A folder without children ends the recursion.
        if (root.getDescendants(NO_DESCENDANTS_LIMIT).isEmpty()) { return; }
        final List<Tree<FileableCmisObject>> childrenList = root.getDescendants(NO_DESCENDANTS_LIMIT);
        final List<String> childrenPathStrings = childrenList.stream()
                .map(obj -> obj.getItem().getPaths().get(0)).collect(Collectors.toList());
        childrenPathStrings.forEach((path) -> {
            final CmisObject obj = session.getObjectByPath(path);
            // Only folders are recorded. Documents among the children are dropped, and with
            // getAllDescendants false only direct child folders are collected.
            if (obj instanceof Folder) {
                final Folder folder = (Folder) obj;
                allDescendantStrings.add(path);
                if (getAllDescendants) {
                    getDescendants(folder, allDescendantStrings, true);
                }
            }
        });
    }

}
