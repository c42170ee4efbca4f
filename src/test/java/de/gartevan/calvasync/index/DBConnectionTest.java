/*
 * Exercises the index database on a fresh temporary directory. One test writes index entries keyed
 * by object name, overwrites one, reads them back and removes a subtree by path prefix. The other
 * routes actions through ActionController and ActionModel into the same database, checks what was
 * stored, lets cleanup drop an action older than the configured threshold, and adds actions while
 * the action list is being walked. Each test opens its own DBConnection and shuts it down at the
 * end.
 */
package de.gartevan.calvasync.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.gartevan.calvasync.config.SettingsModel;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBConnectionTest {

    @TempDir
    Path dir;

    @Test
    void indexEntriesAreWrittenReadUpdatedAndDeletedByPrefix() throws Exception {
        final DBConnection db = new DBConnection(dir.toString());
        db.writeIndexEntry(new IndexEntry(new Date(), new Date(1000), "/My Files/a.txt", "id-a", "sum1"));
        db.writeIndexEntry(new IndexEntry(new Date(), new Date(1000), "/My Files/sub/b.txt", "id-b", "sum2"));
        db.writeIndexEntry(new IndexEntry(new Date(), new Date(1000), "/Workspace/c.txt", "id-c", "sum3"));
        // Same object name as the first write, so it replaces that entry: the checksum read back
        // is sum9 and the count stays at 3, not 4.
        db.writeIndexEntry(new IndexEntry(new Date(), new Date(2000), "/My Files/a.txt", "id-a", "sum9"));

        assertEquals("sum9", db.getIndexEntry("/My Files/a.txt").getChecksum());
        assertEquals(3, db.getAllIndexEntries().size());

        // The prefix "/My Files" matches a.txt and sub/b.txt but not /Workspace/c.txt, so exactly
        // one entry is left.
        db.deleteIndexEntriesWithPrefix("/My Files");
        assertNull(db.getIndexEntry("/My Files/sub/b.txt"));
        assertEquals(List.of("/Workspace/c.txt"),
            db.getAllIndexEntries().stream().map(IndexEntry::getObjectName).collect(Collectors.toList()));
        db.shutdown();
    }

    @Test
    void actionsAreStoredUpdatedAndOldOnesRemoved() throws Exception {
        final DBConnection db = new DBConnection(dir.toString());
        final SettingsModel settings = new SettingsModel();
        settings.setConnectionSettings(SettingsModel.createDefaultSettings());
        settings.getConnectionSettings().setActionThreshold(30);
        final ActionController controller = new ActionController(new ActionModel(db, settings));

        final String uuid = controller.createAction("upload", "/My Files/a.txt", "file", "text/plain", 3, Location.UPLOAD);
        // Stopping with these arguments must leave the stored action with the comment "done" and
        // the ERROR level, as checked below.
        controller.stopAction(uuid, 1, "done", 9000);
        // Dated 40 days back (40 × 24 × 3600 × 1000 ms), while the threshold is set to 30, so
        // cleanup must remove it and keep the fresh upload action.
        final Action old = new Action(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000), "download",
            "/My Files/old.txt", "file", "", 0, Location.DOWNLOAD);
        db.insertAction(old);

        final Action stored = new ActionModel(db, settings).getAction(uuid);
        assertEquals("done", stored.getComment());
        assertEquals(ActionLevel.ERROR, stored.getLevel());
        assertNotNull(db.getAction(old.getUuid()));

        new ActionModel(db, settings).cleanup();
        assertNull(db.getAction(old.getUuid()));
        // Only the upload action created through the controller is left after cleanup.
        assertEquals(1, db.getAllActions().size());

        // The log book lists the actions while the sync adds new ones.
        final ActionModel model = new ActionModel(db, settings);
        // One action is walked and one is added inside the loop, and the result must be two, so
        // the list handed out must tolerate inserts made while it is iterated.
        for (final Action action : model.getActionList()) {
            new ActionController(model).createAction("browse", action.getObjectId(), "file", "", 0, Location.LOCAL);
        }
        assertEquals(2, model.getActionList().size());
        db.shutdown();
    }
}
