/*
 * Tests the CMIS endpoint built by CMISEndpointFactory against the test CMIS server from
 * FxTestSupport. It checks that display paths under the My Files and Workspace labels map to
 * repository paths, that a rejected login sets the shared LoginStatus flag and reaches the caller
 * as CmisPermissionDeniedException, and that a password changed on the live Endpoint is used on
 * the next call. A separate OpenCMIS session inspects and removes what the endpoint created. Tests
 * that make a login fail reset LoginStatus in finally, because that status is static and would
 * otherwise carry over into later tests.
 */
package de.gartevan.calvasync.logic.endpoints.cmis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.ui.FxTestSupport;
import de.gartevan.calvasync.util.LoginStatus;

import java.util.UUID;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.junit.jupiter.api.Test;

/**
 * Display paths of the CMIS endpoint resolve to repository paths on the CMIS stand-in (port from
 * CMIS_STUB_PORT, default 8080).
 */
class CMISEndpointTest {

    /**
     * Display roots come from the label bundle, so the expected names follow the labels rather
     * than fixed text.
     */
    private static final String MY_FILES = "/" + Labels.getLabel("settingsmodel.my.files");
    private static final String WORKSPACE = "/" + Labels.getLabel("settingsmodel.workspace");

    /**
     * Remote endpoint for repository A1 and user Test on the test server; only the password
     * differs between tests.
     */
    private static Endpoint remote(final String password) {
        final Endpoint endpoint = SettingsModel.createDefaultRemoteEndpoint();
        endpoint.setDirectory(FxTestSupport.stubUrl());
        endpoint.setRepository("A1");
        endpoint.setUser("Test");
        endpoint.setPassword(password);
        return endpoint;
    }

    private static EndpointInterface createEndpoint(final Endpoint endpoint) {
        return new CMISEndpointFactory().createInstance(endpoint, SettingsModel.createDefaultProxyAuthenticationCredentials());
    }

    @Test
    void displayPathsResolveToRepositoryPathsOnTheServer() throws Exception {
        final EndpointInterface endpoint = createEndpoint(remote(FxTestSupport.STUB_PASSWORD));
        assertTrue(endpoint.connect());
        // An eight-character random suffix keeps the folders of separate runs apart on the shared
        // server.
        final String folder = "map-" + UUID.randomUUID().toString().substring(0, 8);
        // Direct session for checking results, opened independently of the endpoint; the lookup
        // below shows that My Files maps to /home/test.
        final Session session = SessionFactoryImpl.newInstance().createSession(new java.util.HashMap<>(java.util.Map.of(
                SessionParameter.USER, "test", SessionParameter.PASSWORD, FxTestSupport.STUB_PASSWORD,
                SessionParameter.BROWSER_URL, endpoint.getDirectory(),
                SessionParameter.BINDING_TYPE, BindingType.BROWSER.value(), SessionParameter.REPOSITORY_ID, "A1")));
        // The finally block deletes the whole test folder tree even when an assertion fails.
        try {
            // One mkDirs call must create both missing levels, the test folder and deep.
            assertTrue(endpoint.mkDirs(MY_FILES + "/" + folder + "/deep"));
            final Folder created = (Folder) session.getObjectByPath("/home/test/" + folder + "/deep");

            final SyncObject deep = endpoint.getSyncObject(MY_FILES + "/" + folder + "/deep");
            assertEquals(MY_FILES + "/" + folder + "/deep", deep.getName());
            // The endpoint's object id must equal the id the server reports at the repository
            // path, which proves the display path resolved to that folder.
            assertEquals(created.getId(), deep.getServerObjectId());
            assertEquals(MY_FILES, endpoint.getSyncObject(MY_FILES).getName());
            assertEquals(WORKSPACE, endpoint.getSyncObject(WORKSPACE).getName());
            // A path that does not exist gives null rather than an exception.
            assertNull(endpoint.getSyncObject(MY_FILES + "/" + folder + "/missing"));
        } finally {
            ((Folder) session.getObjectByPath("/home/test/" + folder)).deleteTree(true, UnfileObject.DELETE, true);
        }
    }

    @Test
    void rejectedLoginMarksLoginFailedAndReachesCallerAsPermissionDenied() {
        // The "-wrong" suffix makes the server reject the login.
        final EndpointInterface endpoint = createEndpoint(remote(FxTestSupport.STUB_PASSWORD + "-wrong"));
        try {
            assertThrows(CmisPermissionDeniedException.class, endpoint::connect);
            assertTrue(LoginStatus.isLoginFailed());
        } finally {
            // Resets the shared login flag so that later tests start from a successful login.
            LoginStatus.setLoginSuccessful();
        }
    }

    @Test
    void passwordChangedInTheSettingsIsUsedOnTheNextCall() throws Exception {
        final Endpoint remote = remote(FxTestSupport.STUB_PASSWORD);
        final EndpointInterface endpoint = createEndpoint(remote);
        assertTrue(endpoint.connect());
        // as the settings form writes it into the live settings
        remote.setPassword(FxTestSupport.STUB_PASSWORD + "-changed");
        try {
            assertThrows(CmisPermissionDeniedException.class, () -> endpoint.exists(MY_FILES));
        } finally {
            LoginStatus.setLoginSuccessful();
        }
    }
}
