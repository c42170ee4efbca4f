package de.gartevan.calvasync.logic.endpoints.cmis;

import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.CMISConnection;
import de.gartevan.calvasync.util.Helper;
import de.gartevan.calvasync.util.exceptions.IAMLoginFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Remote endpoint on a CMIS server. Every path it takes or returns is a display path: the user's
 * home "/home/&lt;user&gt;" appears as "/&lt;my files label&gt;" and "/workspace" as
 * "/&lt;workspace label&gt;".
 */
public class CMISEndpoint implements EndpointInterface {

	private static final Logger log = Logger.getLogger(CMISEndpoint.class);

	private static final String SEPARATOR = CMISUtil.CMIS_FILE_SEPARATOR;

	private static final String HOME = "/home";

	private static final String WORKSPACE = "/workspace";

	/**
	 * -1 reads the whole subtree in one request.
	 */
	private static final int ALL_LEVELS = -1;

	private final CMISConnection cmisConnection;

	private final CMISDocumentHandler documentHandler;

	private Endpoint endpoint;

	private ProxyAuthenticationCredentials proxyAuthCred;

	/**
	 * Set by connect(); opened on first use when connect() could not reach the server.
	 */
	private Session session;

	public CMISEndpoint(final CMISConnection cmisConnection, final CMISDocumentHandler documentHandler) {
		this.cmisConnection = cmisConnection;
		this.documentHandler = documentHandler;
	}

	@Override
	public void setEndpoint(final Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public void setProxyAuthenticationCredentials(final ProxyAuthenticationCredentials proxyAuthCred) {
		this.proxyAuthCred = proxyAuthCred;
	}

	/**
	 * Opens the session. An unreachable server gives false (the next call tries again); a rejected
	 * login throws CmisPermissionDeniedException.
	 */
	@Override
	public boolean connect() {
		try {
			session = openSession();
			return true;
		} catch (final CmisConnectionException e) {
			log.warn("CMIS server " + endpoint.getDirectory() + " cannot be reached.", e);
			return false;
		}
	}

	private Session openSession() {
		final String proxyUser = proxyAuthCred == null ? null : proxyAuthCred.getUser();
		final String proxyPassword = proxyAuthCred == null ? null : proxyAuthCred.getPassword();
		try {
			return cmisConnection.getSession(endpoint.getUser(), endpoint.getPassword(), endpoint.getDirectory(),
					endpoint.getRepository(), false, proxyUser, proxyPassword,
					Boolean.TRUE.equals(endpoint.getUseAzure()), endpoint.getAuthority(), endpoint.getClientId());
		} catch (final IAMLoginFailedException e) {
			throw new CmisPermissionDeniedException(e.getMessage(), e);
		}
	}

	/**
	 * A password session comes from CMISConnection, which hands out its last session again while
	 * the credentials stay the same, so a password changed in the settings form takes effect at
	 * once. An Azure session is kept until its token has expired.
	 */
	private Session getSession() {
		if (session == null || !Boolean.TRUE.equals(endpoint.getUseAzure()) || isTokenExpired(session)) {
			session = openSession();
		}
		return session;
	}

	/**
	 * A session without a token expiry, such as one opened before the account switched to Azure,
	 * counts as expired.
	 */
	private static boolean isTokenExpired(final Session session) {
		final String expiry = session.getSessionParameters().get(SessionParameter.OAUTH_EXPIRATION_TIMESTAMP);
		return expiry == null || System.currentTimeMillis() >= Long.parseLong(expiry);
	}

	private String getSubdirectory() {
		return StringUtils.defaultString(endpoint.getSubdirectory());
	}

	private String getUsername() {
		return endpoint.getUser().toLowerCase();
	}

	private String getHomePath() {
		return HOME + SEPARATOR + getUsername();
	}

	@Override
	public String getBase() {
		return getSubdirectory();
	}

	/**
	 * Readonly when the user may not create documents in the home folder. A missing home counts as
	 * writable.
	 */
	@Override
	public boolean isBaseReadonly() {
		try {
			final CmisObject home = getSession().getObjectByPath(getSubdirectory() + getHomePath());
			return !home.hasAllowableAction(Action.CAN_CREATE_DOCUMENT);
		} catch (final CmisObjectNotFoundException e) {
			log.info("Home folder " + getHomePath() + " does not exist.", e);
			return false;
		}
	}

	/**
	 * Returns the home folder, the workspace and everything below them. A missing root is skipped.
	 */
	@Override
	public List<SyncObject> browse() throws IOException {
		final List<SyncObject> items = new ArrayList<>();
		addTree(items, getHomePath());
		addTree(items, WORKSPACE);
		return items;
	}

	private void addTree(final List<SyncObject> items, final String rootPath) {
		final CmisObject root;
		try {
			root = getSession().getObjectByPath(getSubdirectory() + rootPath);
		} catch (final CmisObjectNotFoundException e) {
			log.info("Root folder " + rootPath + " does not exist and is skipped.", e);
			return;
		}
		if (root instanceof final Folder folder) {
			items.add(CMISUtil.createSyncObject(this, folder, Helper.getParentFolderPath(rootPath, SEPARATOR)));
			addChildren(items, folder.getDescendants(ALL_LEVELS), rootPath);
		}
	}

	private void addChildren(final List<SyncObject> items, final List<Tree<FileableCmisObject>> trees,
			final String parentPath) {
		for (final Tree<FileableCmisObject> tree : trees) {
			final FileableCmisObject object = tree.getItem();
			items.add(CMISUtil.createSyncObject(this, object, parentPath));
			if (tree.getChildren() != null && !tree.getChildren().isEmpty()) {
				addChildren(items, tree.getChildren(), parentPath + SEPARATOR + object.getName());
			}
		}
	}

	/**
	 * Looks the object up on the server; null when it does not exist.
	 */
	@Override
	public SyncObject getSyncObject(final String path) throws IOException {
		final CmisObject object;
		try {
			object = CMISUtil.getObjectByPath(getSession(), getSubdirectory(), path, getUsername());
		} catch (final CmisObjectNotFoundException e) {
			return null;
		}
		if (object instanceof final FileableCmisObject fileable) {
			return CMISUtil.createSyncObject(this, fileable,
					Helper.getParentFolderPath(Helper.replaceMyFiles(getUsername(), path), SEPARATOR));
		}
		return null;
	}

	@Override
	public SyncObject updateSyncObject(final SyncObject item) throws IOException {
		return getSyncObject(item.getName());
	}

	@Override
	public boolean exists(final String path) throws IOException {
		try {
			CMISUtil.getObjectByPath(getSession(), getSubdirectory(), path, getUsername());
			return true;
		} catch (final CmisObjectNotFoundException e) {
			return false;
		}
	}

	@Override
	public void deleteFolderTree(final String path) throws IOException {
		final CmisObject object = CMISUtil.getObjectByPath(getSession(), getSubdirectory(), path, getUsername());
		if (!(object instanceof final Folder folder)) {
			throw new IOException("'" + path + "' is not a folder.");
		}
		final List<String> failed = folder.deleteTree(true, UnfileObject.DELETE, true);
		if (failed != null && !failed.isEmpty()) {
			throw new IOException("Folder '" + path + "' could not be deleted completely: " + failed);
		}
	}

	@Override
	public void deleteFile(final String path) throws IOException {
		CMISUtil.getObjectByPath(getSession(), getSubdirectory(), path, getUsername()).delete(true);
	}

	@Override
	public InputStream getInputStream(final String path) throws IOException {
		return documentHandler.getInputStream(getSession(), getSubdirectory(), path);
	}

	@Override
	public String writeFile(final SyncObject file) throws IOException {
		final String objectId = documentHandler.writeFile(getSession(), getSubdirectory(), file);
		if (StringUtils.isEmpty(objectId)) {
			throw new IOException("Document '" + file.getName() + "' could not be written.");
		}
		return objectId;
	}

	/**
	 * True when the folder exists or was created.
	 */
	@Override
	public boolean mkDirs(final String path) throws IOException {
		try {
			return CMISUtil.getObjectByPath(getSession(), getSubdirectory(), path, getUsername()) instanceof Folder;
		} catch (final CmisObjectNotFoundException e) {
			return CMISUtil.createCMISFolderPath(getSession(), getSubdirectory(), path, getUsername()) instanceof Folder;
		}
	}

	@Override
	public String getDirectory() {
		return endpoint.getDirectory();
	}

	/**
	 * Maps a repository path to its display path: "/home/&lt;user&gt;/a" gives "/&lt;my files
	 * label&gt;/a" and "/workspace/x" gives "/&lt;workspace label&gt;/x". Other paths stay as they
	 * are. Needs no connection.
	 */
	@Override
	public String getDisplayPath(final String path) {
		final String myFiles = SEPARATOR + Labels.getLabel(CMISUtil.MY_FILES_LABEL_KEY);
		final String workspace = SEPARATOR + Labels.getLabel(CMISUtil.WORKSPACE_LABEL_KEY);
		if (isBelow(path, getHomePath())) {
			return myFiles + path.substring(getHomePath().length());
		} else if (isBelow(path, WORKSPACE)) {
			return workspace + path.substring(WORKSPACE.length());
		}
		return path;
	}

	/**
	 * True for the root itself and for paths below it, on a segment boundary.
	 */
	private static boolean isBelow(final String path, final String root) {
		return path.equals(root) || path.startsWith(root + SEPARATOR);
	}

	/**
	 * The server keeps its own modification date.
	 */
	@Override
	public boolean updateLastModificationDate(final SyncObject syncObject, final long modificationDate)
			throws IOException {
		return true;
	}

	@Override
	public String toString() {
		return "[" + endpoint.getDirectory() + ";repository=" + endpoint.getRepository() + ";user="
				+ endpoint.getUser() + "]";
	}
}
