/*
 * Checks that the file endpoint, writing a remote object into a temporary local directory, reports
 * an IOException when the source stream breaks off partway through.
 */
package de.gartevan.calvasync.logic.endpoints.file;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileEndpointTest {

    @TempDir
    Path dir;

    @Test
    void downloadThatBreaksOffIsReportedAsFailed() {
        final Endpoint local = SettingsModel.createDefaultLocalEndpoint();
        local.setDirectory(dir.toString());
        final EndpointInterface endpoint = new FileEndpointFactory().createInstance(local, null);
        endpoint.connect();
        // The anonymous SyncObject serves a stream that yields four 'x' bytes and then throws,
        // while setSize announces 10 bytes.
        final SyncObject remoteFile = new SyncObject(null) {
            @Override
            public InputStream getInputStream() {
                return new InputStream() {
                    private int read;

                    @Override
                    public int read() throws IOException {
                        // read++ counts the calls: calls 0 to 3 return 'x', and the fifth call
                        // throws.
                        if (read++ < 4) {
                            return 'x';
                        }
                        throw new IOException("Connection reset");
                    }
                };
            }
        };
        remoteFile.setName("/a.txt");
        remoteFile.setSize(10);

        // writeFile must pass the failure on as IOException instead of finishing as if the file
        // were complete.
        assertThrows(IOException.class, () -> endpoint.writeFile(remoteFile));
    }
}
