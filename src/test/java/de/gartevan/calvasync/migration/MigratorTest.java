/*
 * Checks that migrateFolders copies each old local folder, nested subfolders included, into the
 * local sync directory at the folder's display path. The display paths come from the map keys,
 * with the leading slash dropped, so "/My files/docs" lands at sync/My files/docs.
 */
package de.gartevan.calvasync.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.gartevan.calvasync.config.SettingsModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigratorTest {

    @TempDir
    Path temp;

    @Test
    void migrateFoldersCopiesOldFilesToDisplayPathsUnderLocalFolder() throws IOException {
        // Two getParent calls go from a.txt to sub and then to docs, so the old folder is docs and
        // the copy must include sub.
        final Path oldDocs = write(temp.resolve("old/docs/sub/a.txt"), "a").getParent().getParent();
        final Path oldTeam = write(temp.resolve("old/team/b.txt"), "b").getParent();
        final Path localDir = temp.resolve("sync");

        final SettingsModel settingsModel = new SettingsModel();
        settingsModel.setConnectionSettings(SettingsModel.createDefaultSettings());
        settingsModel.getConnectionSettings().getLocalEndpoint().setDirectory(localDir.toString());
        // The other collaborators are null; the test relies on migrateFolders using only the
        // settings model.
        final Migrator migrator = new Migrator(settingsModel, null, null, null, null);

        migrator.migrateFolders(Map.of("/My files/docs", oldDocs.toString(), "/Workspace/team", oldTeam.toString()));

        assertEquals("a", Files.readString(localDir.resolve("My files/docs/sub/a.txt")));
        assertEquals("b", Files.readString(localDir.resolve("Workspace/team/b.txt")));
    }

    private static Path write(final Path file, final String content) throws IOException {
        Files.createDirectories(file.getParent());
        // Returns the written path so callers can chain getParent.
        return Files.writeString(file, content);
    }
}
