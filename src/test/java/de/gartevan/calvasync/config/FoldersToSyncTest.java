/*
 * Feeds ConnectionSettings.shouldObjectBeSynchronized server paths in the folders-to-sync list and
 * items named by display path, which starts with a label for the user's files or the workspace.
 */
package de.gartevan.calvasync.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.SyncObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Which display paths the "folders to sync" list selects.
 */
class FoldersToSyncTest {

    /**
     * The display roots come from the labels, so the tests hold in any language; "/home/test" on
     * the server maps to MY_FILES.
     */
    private static final String MY_FILES = "/" + Labels.getLabel("settingsmodel.my.files");
    private static final String WORKSPACE = "/" + Labels.getLabel("settingsmodel.workspace");

    private static ConnectionSettings settings(final List<String> foldersToSync) {
        final ConnectionSettings settings = SettingsModel.createDefaultSettings();
        // Typed with a capital; the home folder on the server is lower case.
        settings.getRemoteEndpoint().setUser("Test");
        settings.setFoldersToSyncList(foldersToSync);
        return settings;
    }

    private static SyncObject item(final String name, final SyncObject.Type type) {
        final SyncObject item = new SyncObject(null);
        item.setName(name);
        item.setType(type);
        return item;
    }

    @Test
    void selectedFolderTakesItselfAndEverythingBelowOnSegmentBoundary() {
        final ConnectionSettings settings = settings(List.of("/home/test/docs", "/workspace/team"));

        // "/docs2" does not fall under "/docs" because matching stops at a whole path segment. The
        // parent MY_FILES and a sibling folder of the selection are not synchronized either.
        assertTrue(settings.shouldObjectBeSynchronized(item(MY_FILES + "/docs", SyncObject.Type.FOLDER)));
        assertTrue(settings.shouldObjectBeSynchronized(item(MY_FILES + "/docs/sub/a.txt", SyncObject.Type.FILE)));
        assertTrue(settings.shouldObjectBeSynchronized(item(WORKSPACE + "/team/b.txt", SyncObject.Type.FILE)));
        assertFalse(settings.shouldObjectBeSynchronized(item(MY_FILES + "/docs2/a.txt", SyncObject.Type.FILE)));
        assertFalse(settings.shouldObjectBeSynchronized(item(MY_FILES, SyncObject.Type.FOLDER)));
        assertFalse(settings.shouldObjectBeSynchronized(item(WORKSPACE + "/other", SyncObject.Type.FOLDER)));
    }

    @Test
    void filesEntryTakesOnlyTheFilesDirectlyInTheFolder() {
        // A ":files" entry takes the files directly in "docs" but neither its subfolders nor
        // anything inside them.
        final ConnectionSettings settings = settings(List.of("/home/test/docs:files"));

        assertTrue(settings.shouldObjectBeSynchronized(item(MY_FILES + "/docs/a.txt", SyncObject.Type.FILE)));
        assertFalse(settings.shouldObjectBeSynchronized(item(MY_FILES + "/docs/sub", SyncObject.Type.FOLDER)));
        assertFalse(settings.shouldObjectBeSynchronized(item(MY_FILES + "/docs/sub/a.txt", SyncObject.Type.FILE)));
    }

    @Test
    void rootSelectsEverythingAndNoListSelectsNothing() {
        // "/" selects every path, while a null list selects none.
        assertTrue(settings(List.of("/")).shouldObjectBeSynchronized(item(WORKSPACE + "/x/y.txt", SyncObject.Type.FILE)));
        assertFalse(settings(null).shouldObjectBeSynchronized(item(MY_FILES + "/a.txt", SyncObject.Type.FILE)));
    }
}
