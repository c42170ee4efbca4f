/*
 * Drives the whole synchronizer end to end against the test CMIS server. setUp fills the injected
 * SettingsModel with remote, local and folder settings, then gets SyncManager from the injector
 * and connects its endpoints. Each test writes local files or server documents, triggers a pass
 * with start or syncNow, and polls with waitFor until the effect shows on the other side. An
 * OpenCMIS session with caching turned off reads and changes the server independently of the sync.
 * tearDown stops the manager and deletes the test's remote folder.
 */
package de.gartevan.calvasync.logic.synchronizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.DBConnection;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.FxTestSupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sync jobs against the CMIS stand-in (stubs/cmis-server, started before the tests on the port
 * from the system property or environment variable CMIS_STUB_PORT, default 8080), joined as the
 * program joins them: DependencyInjector, SyncManager, connectEndpoints, start / syncNow. Each
 * test works in its own folder below the user's home, which is the only entry of foldersToSync.
 */
public class SyncJobsTest {

    static final String USER = FxTestSupport.STUB_USER;

    /**
     * Upper bound for each waitFor loop: conditions are checked every 200 ms for up to 30 s.
     */
    private static final long TIMEOUT_MS = 30000;

    @TempDir
    Path localDir;

    /**
     * Random per-test name, used both for the remote folder below /home/USER and for the local
     * folder under My Files.
     */
    private String folder;

    private Path localFolder;

    private Session session;

    private SyncManager syncManager;

    /**
     * A RuntimeException while opening the session fails the test with a message that points to
     * the server's start script.
     */
    public static Session openSession() {
        final Map<String, String> parameter = new HashMap<>();
        parameter.put(SessionParameter.USER, USER);
        parameter.put(SessionParameter.PASSWORD, FxTestSupport.STUB_PASSWORD);
        parameter.put(SessionParameter.BROWSER_URL, FxTestSupport.stubUrl());
        parameter.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameter.put(SessionParameter.REPOSITORY_ID, "A1");
        try {
            final Session session = SessionFactoryImpl.newInstance().createSession(parameter);
            // Without the cache, every getObjectByPath asks the server again, so polling sees
            // changes made by the sync instead of a stale object.
            session.getDefaultContext().setCacheEnabled(false);
            return session;
        } catch (final RuntimeException e) {
            // fail always throws; the return only satisfies the method's return type.
            return fail("CMIS stand-in not reachable at " + FxTestSupport.stubUrl() + "; start it with: bash stubs/cmis-server/start.sh", e);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        session = openSession();
        folder = "job-" + UUID.randomUUID().toString().substring(0, 8);
        // Local mirror of the remote test folder: base directory, then the My Files label, then
        // the folder name, the same layout localName uses for index keys.
        localFolder = localDir.resolve(Labels.getLabel("settingsmodel.my.files")).resolve(folder);

        // The settings set below must land in the same SettingsModel instance that SyncManager
        // later reads through the injector.
        DependencyInjector.loadModules();
        final ConnectionSettings settings = SettingsModel.createDefaultSettings();
        settings.getRemoteEndpoint().setDirectory(FxTestSupport.stubUrl());
        settings.getRemoteEndpoint().setRepository("A1");
        settings.getRemoteEndpoint().setUser(USER);
        settings.getRemoteEndpoint().setPassword(FxTestSupport.STUB_PASSWORD);
        settings.getLocalEndpoint().setDirectory(localDir.toString());
        // Only the test's own folder is synced, so each test sees only the files it created.
        settings.setFoldersToSyncList(new ArrayList<>(List.of("/home/" + USER + "/" + folder)));
        DependencyInjector.getInstance(SettingsModel.class).setConnectionSettings(settings);

        syncManager = DependencyInjector.getInstance(SyncManager.class);
        // The local base directory must exist before the endpoints connect.
        syncManager.ensureLocalBaseDirExists(localDir.toString());
        syncManager.connectEndpoints();
    }

    @AfterEach
    void tearDown() {
        // The manager is stopped first so that no sync job is still running while the remote tree
        // is deleted.
        syncManager.shutdown();
        // CmisObjectNotFoundException means nothing was ever created on the server for this test.
        try {
            ((Folder) session.getObjectByPath(remotePath(""))).deleteTree(true, UnfileObject.DELETE, true);
        } catch (final CmisObjectNotFoundException e) {
            // nothing was created remotely
        }
    }

    @Test
    void localFileIsUploadedWithItsFolder() throws Exception {
        writeLocal("docs/a.txt", "local content");

        syncManager.start();

        // The upload runs in the background, so the test waits for the document to exist before
        // checking its content and that docs became a folder.
        waitFor(() -> remoteContent("/docs/a.txt") != null);
        assertEquals("local content", remoteContent("/docs/a.txt"));
        assertTrue(session.getObjectByPath(remotePath("/docs")) instanceof Folder);
    }

    @Test
    void remoteFileIsDownloadedWithItsContent() throws Exception {
        // createRemote creates the test folder first when it is missing, which is the case here
        // because no upload has happened yet.
        createRemote("/r.txt", "server content", new Date());

        syncManager.start();

        waitFor(() -> Files.exists(localFolder.resolve("r.txt")));
        // This wait also skips over a missing or partly written file: readLocal turns an
        // IOException into null, and a partial string is not equal.
        waitFor(() -> "server content".equals(readLocal("r.txt")));
    }

    @Test
    void fileDeletedLocallyIsDeletedRemotely() throws Exception {
        writeLocal("gone.txt", "x");
        // syncOnce ensures the file is uploaded and indexed, so the later removal is treated as
        // the deletion of a known file.
        syncOnce("gone.txt");

        Files.delete(localFolder.resolve("gone.txt"));
        // syncNow requests another pass from the manager that syncOnce already started.
        syncManager.syncNow();

        waitFor(() -> remoteContent("/gone.txt") == null);
    }

    @Test
    void fileDeletedRemotelyIsDeletedLocally() throws Exception {
        writeLocal("gone.txt", "x");
        syncOnce("gone.txt");

        // delete(true) removes all versions of the document on the server.
        session.getObjectByPath(remotePath("/gone.txt")).delete(true);
        syncManager.syncNow();

        waitFor(() -> !Files.exists(localFolder.resolve("gone.txt")));
    }

    @Test
    void conflictKeepsLocalCopyAndTakesServerVersion() throws Exception {
        writeLocal("c.txt", "first");
        syncOnce("c.txt");

        // Worked times: the local file is set to now + 20 s and the server date to now + 40 s.
        // Both sides have changed since the last pass and the server is newer, so c.txt must end
        // with the server content and the local edit must be kept as a conflict copy.
        final long later = System.currentTimeMillis() + 20000;
        writeLocal("c.txt", "changed locally");
        Files.setLastModifiedTime(localFolder.resolve("c.txt"), FileTime.fromMillis(later));
        final Document doc = (Document) session.getObjectByPath(remotePath("/c.txt"));
        doc.setContentStream(contentStream("changed on server"), true);
        // The server-side modification time is set through ds:userModificationDate, 20 s after the
        // local file time.
        doc.updateProperties(Map.of("ds:userModificationDate", new Date(later + 20000)));
        syncManager.syncNow();

        waitFor(() -> "changed on server".equals(readLocal("c.txt")));
        // The conflict copy keeps the extension and inserts .syncconflict before it: c.txt becomes
        // c.syncconflict.txt.
        waitFor(() -> "changed locally".equals(readLocal("c.syncconflict.txt")));
    }

    @Test
    void localChangeOfAVersionedDocumentIsCheckedIn() throws Exception {
        ((Folder) session.getObjectByPath("/home/" + USER)).createFolder(
                Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:folder", PropertyIds.NAME, folder)).createDocument(
                Map.of(PropertyIds.OBJECT_TYPE_ID, "VersionableType", PropertyIds.NAME, "v.txt",
                        "ds:userModificationDate", new Date()), contentStream("first"), VersioningState.MAJOR);
        // The versionable document is created directly on the server as a major version, so this
        // pass downloads and indexes it before the local change is made.
        syncOnce("v.txt");

        writeLocal("v.txt", "changed locally");
        // Setting the file time 20 s ahead makes the local copy newer than the server's date.
        Files.setLastModifiedTime(localFolder.resolve("v.txt"), FileTime.fromMillis(System.currentTimeMillis() + 20000));
        syncManager.syncNow();

        waitFor(() -> "changed locally".equals(remoteContent("/v.txt")));
        // After the upload the document must not remain checked out, so the change has to have
        // been checked in.
        assertFalse(((Document) session.getObjectByPath(remotePath("/v.txt"))).isVersionSeriesCheckedOut());
    }

    @Test
    void invalidNameIsNotUploadedAndRecordedAsError() throws Exception {
        // The "?" in the name must be refused; good.txt proves that the pass actually ran over the
        // folder.
        writeLocal("bad?name.txt", "x");
        writeLocal("good.txt", "y");

        syncManager.start();

        // The test waits for good.txt first, then separately for the error action, because the
        // action is written asynchronously as well.
        waitFor(() -> remoteContent("/good.txt") != null);
        final DBConnection db = DependencyInjector.getInstance(DBConnection.class);
        // Matched by suffix, because the object id holds the full path ending in
        // folder/bad?name.txt.
        waitFor(() -> db.getAllActions().stream().anyMatch(a -> a.getObjectId().endsWith(folder + "/bad?name.txt")
                && a.getStatusCode() == Action.STATUS_CODE_INVALID_CHARACTER));
        assertNull(remoteContent("/bad?name.txt"));
    }

    @Test
    void nameOnTheIgnoreListIsNotUploaded() throws Exception {
        // skip.tmp is expected to match the ignore list; keep.txt shows when the pass has run.
        writeLocal("skip.tmp", "x");
        writeLocal("keep.txt", "y");

        // The test waits only on keep.txt, then asserts that skip.tmp is absent from the index and
        // from the server.
        syncOnce("keep.txt");

        assertNull(DependencyInjector.getInstance(DBConnection.class).getIndexEntry(localName("skip.tmp")));
        assertNull(remoteContent("/skip.tmp"));
    }

    @Test
    void statusServerAnswersConfigAndIndex() throws Exception {
        writeLocal("s.txt", "x");
        syncOnce("s.txt");

        final String answer;
        // Connects over loopback to the port SyncStatusServer reports. The three line commands end
        // with bye, and reading to end of stream needs the server to close the connection after
        // it.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), SyncStatusServer.getPortnumber());
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write("config\nindex\nbye\n");
            out.flush();
            answer = IOUtils.toString(new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)));
        }

        // The config answer must contain localfolder= followed by the base directory; the index
        // answer must list the entry with ", " on both sides of its display path.
        assertTrue(answer.contains("localfolder=" + localDir), answer);
        assertTrue(answer.contains(", " + localName("s.txt") + ", "), answer);
    }

    /**
     * Starts sync and waits until the file is uploaded and in the index.
     */
    private void syncOnce(final String name) {
        // Starts the manager, then waits for the index entry; the remote content is only asserted
        // after that wait.
        syncManager.start();
        final DBConnection db = DependencyInjector.getInstance(DBConnection.class);
        waitFor(() -> db.getIndexEntry(localName(name)) != null);
        assertNotNull(remoteContent("/" + name));
    }

    /**
     * Index key as a display path, for example /<My Files label>/job-xxxxxxxx/s.txt.
     */
    private String localName(final String name) {
        return "/" + Labels.getLabel("settingsmodel.my.files") + "/" + folder + "/" + name;
    }

    /**
     * path is either empty, for the test folder itself, or starts with "/".
     */
    private String remotePath(final String path) {
        return "/home/" + USER + "/" + folder + path;
    }

    private void writeLocal(final String name, final String content) throws IOException {
        final Path file = localFolder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /**
     * Returns null on an IOException so that waitFor treats a missing file as "not yet" instead of
     * failing.
     */
    private String readLocal(final String name) {
        try {
            return Files.readString(localFolder.resolve(name));
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * Returns null when the object does not exist; an IOException is wrapped unchecked because
     * waitFor's BooleanSupplier cannot throw checked exceptions.
     */
    private String remoteContent(final String path) {
        try {
            final CmisObject object = session.getObjectByPath(remotePath(path));
            return IOUtils.toString(((Document) object).getContentStream().getStream(), StandardCharsets.UTF_8);
        } catch (final CmisObjectNotFoundException e) {
            return null;
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * path must be "/" plus a direct child name; substring(1) drops only the leading slash, so
     * "/r.txt" becomes "r.txt".
     */
    private void createRemote(final String path, final String content, final Date modified) {
        Folder parent;
        try {
            parent = (Folder) session.getObjectByPath(remotePath(""));
        } catch (final CmisObjectNotFoundException e) {
            parent = ((Folder) session.getObjectByPath("/home/" + USER)).createFolder(
                    Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:folder", PropertyIds.NAME, folder));
        }
        // VersioningState.NONE because a plain cmis:document is created, not a versionable one.
        parent.createDocument(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:document", PropertyIds.NAME,
                path.substring(1), "ds:userModificationDate", modified), contentStream(content), VersioningState.NONE);
    }

    private ContentStream contentStream(final String content) {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which can differ from the character count.
        return session.getObjectFactory().createContentStream("content", bytes.length, "text/plain",
                new ByteArrayInputStream(bytes));
    }

    /**
     * Polls every 200 ms and fails once TIMEOUT_MS has passed; on interrupt it restores the
     * thread's flag before failing.
     */
    private static void waitFor(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition is false, so a condition that
            // becomes true at the last moment still passes.
            if (System.currentTimeMillis() > end) {
                fail("Condition not met within " + TIMEOUT_MS + " ms");
            }
            try {
                Thread.sleep(200);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                fail(e);
            }
        }
    }
}
