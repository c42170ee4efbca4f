/*
 * Static helpers that map displayed paths onto repository paths and turn CMIS objects into
 * SyncObjects. A path starting with "/" plus the labelled "my files" or "workspace" root is
 * rewritten to /home/<user> or /workspace before the session is queried. createCMISFolderPath
 * climbs to the first existing ancestor by recursion, then creates each missing level on the way
 * back down; when a creation reports a storage conflict, it looks the folder up instead.
 * createSyncObject fills a SyncObject from a document or folder, and getLastModificationDate
 * prefers the ds:userModificationDate property, parsed with TIME_FORMAT, over the CMIS last
 * modification date.
 */
package de.gartevan.calvasync.logic.endpoints.cmis;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CMISUtil {

	private static final Logger log = Logger.getLogger(CMISUtil.class);

	/**
	 * Text pattern of ds:userModificationDate values: weekday, month abbreviation, day, time,
	 * zone, year, read with English names.
	 */
	private static final String TIME_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";

	public static final String CMIS_FILE_SEPARATOR = "/";

	public static final String MY_FILES_LABEL_KEY = "settingsmodel.my.files";

	public static final String WORKSPACE_LABEL_KEY = "settingsmodel.workspace";

	public static final String DS_USER_MODIFICATION_DATE = "ds:userModificationDate";

	public static final String OBJECT_TYPE_ID_FOLDER = "cmis:folder";

	private CMISUtil() {
		// private Constructor
	}

	/**
	 * Creates the folder for path below subDirectory, creating any missing ancestors first, and
	 * returns it; returns null when the parent cannot be fetched or is not a folder. Example: with
	 * the "my files" label root and user "Bob", "/<label>/a/b" becomes "/home/bob/a/b", and its
	 * parent is fetched as subDirectory + "/home/bob/a".
	 */
	public static CmisObject createCMISFolderPath(Session session, String subDirectory, String path, String username) {
		String pathWithoutMyFiles = path;
		if (pathWithoutMyFiles.startsWith(CMIS_FILE_SEPARATOR + Labels.getLabel(MY_FILES_LABEL_KEY))) {

			// Here the user name is lowercased before it becomes part of the home path.
			pathWithoutMyFiles = pathWithoutMyFiles.replaceFirst(
					CMIS_FILE_SEPARATOR + Labels.getLabel(MY_FILES_LABEL_KEY),
					CMIS_FILE_SEPARATOR + "home" + CMIS_FILE_SEPARATOR + username.toLowerCase());

		} else if (pathWithoutMyFiles.startsWith(CMIS_FILE_SEPARATOR + Labels.getLabel(WORKSPACE_LABEL_KEY))) {
			pathWithoutMyFiles = pathWithoutMyFiles.replaceFirst(
					CMIS_FILE_SEPARATOR + Labels.getLabel(WORKSPACE_LABEL_KEY),
					CMIS_FILE_SEPARATOR + "workspace");
		}

		CmisObject result = null;

		// The parent is taken from the rewritten path, so recursive calls receive a path that
		// already starts with /home or /workspace and is not rewritten again.
		String parentFolder = Helper.getParentFolderPath(pathWithoutMyFiles, CMISUtil.CMIS_FILE_SEPARATOR);

		try {
			result = session.getObjectByPath(subDirectory + parentFolder);
		} catch (CmisObjectNotFoundException e) {
			log.info("Parent folder '" + subDirectory + parentFolder + "' does not exist, try to create parent recursively.", e);
			// The recursive call builds the missing parent chain and returns the parent folder, so
			// the current level can be created under it.
			result = createCMISFolderPath(session, subDirectory, parentFolder, username);
		} catch (CmisBaseException e) {
			// Any other CMIS failure leaves result null, which leads to the null return below.
			log.error("CMISEndpoint.createCMISFolderPath('" + pathWithoutMyFiles + "'): Exception:", e);
		}

		// check if parent object is folder
		if (result instanceof Folder) {
			// The instanceof test is also false for a null result, so a failed parent lookup ends
			// here without creating anything.
			try {

				log.info("Create cmis folder path " + pathWithoutMyFiles);

				Map<String, Object> propertiesForNewFolder = getPropertiesToCreateFolder(pathWithoutMyFiles);

				// The new folder gets the last segment of the path as its name and the fetched
				// parent as its location.
				ObjectId newFolderId = session.createFolder(propertiesForNewFolder, result);
				result = session.getObject(newFolderId);

			} catch (CmisStorageException e) {
				// A storage exception is taken to mean the folder already exists, for example
				// after a concurrent creation, so the existing folder is fetched and returned
				// instead.
				log.info("Folder '" + pathWithoutMyFiles + "' already exists, so it must not be created.", e);
				result = getObjectByPath(session, subDirectory, pathWithoutMyFiles, username);
			}
		} else {
			log.error("CmisObject '" + parentFolder + "' is not an folder, so it can NOT be used as a parent folder.");
			result = null;
		}

		return result;
	}

	/**
	 * Minimal creation properties: the folder object type and, as name, the final path segment.
	 */
	private static Map<String, Object> getPropertiesToCreateFolder(String path) {
		Map<String, Object> result = new HashMap<>();

		result.put("cmis:objectTypeId", CMISUtil.OBJECT_TYPE_ID_FOLDER);
		result.put("cmis:name", Helper.getFileName(path));

		return result;
	}

	/**
	 * Joins subDirectory and objectPath, applies the label-to-repository rewrite, and asks the
	 * session for the object; objectPath must start with "/" or an IllegalArgumentException is
	 * thrown.
	 */
	public static CmisObject getObjectByPath(Session session, String subDirectory, String objectPath, String username) {
		if (!objectPath.startsWith(CMIS_FILE_SEPARATOR)) {
			throw new IllegalArgumentException("The object path must start with a leading '" + CMIS_FILE_SEPARATOR + "' but was " + objectPath);
		}
		String fullPath = subDirectory + objectPath;
		// The rewrite checks the joined path, so it matches only when that joined string itself
		// starts with a label root.
		fullPath = resolveDisplayPath(fullPath, username);
		return session.getObjectByPath(fullPath);
	}

	/**
	 * Same prefix mapping as in createCMISFolderPath, but the user name is used unchanged, and
	 * only the first occurrence is replaced.
	 */
	private static String resolveDisplayPath(final String path, final String username) {
		String newPath = path;

		if (path.startsWith(CMISUtil.CMIS_FILE_SEPARATOR + Labels.getLabel(MY_FILES_LABEL_KEY))) {
			newPath = StringUtils.replaceOnce(path, CMISUtil.CMIS_FILE_SEPARATOR + Labels.getLabel(MY_FILES_LABEL_KEY),
					CMISUtil.CMIS_FILE_SEPARATOR + "home" + CMISUtil.CMIS_FILE_SEPARATOR + username);
		}
		else if (path.startsWith(CMISUtil.CMIS_FILE_SEPARATOR + Labels.getLabel(WORKSPACE_LABEL_KEY))) {
			newPath = StringUtils.replaceOnce(newPath, CMISUtil.CMIS_FILE_SEPARATOR + Labels.getLabel(WORKSPACE_LABEL_KEY),
					CMISUtil.CMIS_FILE_SEPARATOR + "workspace");
		}

		return newPath;
	}

	/**
	 * Builds a SyncObject for a repository document or folder; size, MIME type and checksum are
	 * set only for documents, and the checksum only when ds:checksum holds a String.
	 */
	public static SyncObject createSyncObject(final EndpointInterface endpoint, final FileableCmisObject fCmisObject, final String parentFolder) {
		SyncObject syncObject = new SyncObject(endpoint);

		// Get the path of the object
		final String path = calculateSyncObjectPath(endpoint, fCmisObject, parentFolder);

		// Get once the last modification date of the object which is a document
		// or a folder

		syncObject.setName(path);
		// Read once and used both as the modification date and as the server time, so the two
		// always agree.
		final long lastModificationDate = getLastModificationDate(fCmisObject);
		syncObject.setModificationDate(lastModificationDate);
		syncObject.setServerTime(lastModificationDate);
		syncObject.setServerObjectId(fCmisObject.getId());

		syncObject.setType(determineSyncObjectType(fCmisObject));

		if (fCmisObject instanceof Document d) {
			syncObject.setSize(d.getContentStreamLength());
			syncObject.setMime(d.getContentStreamMimeType());

			Object checksum = d.getPropertyValue("ds:checksum");
			if (checksum instanceof String cs) {
				syncObject.setCheckSum(cs);
			}
		}

		return syncObject;
	}

	/**
	 * With a parent folder, the object name is appended: "/a" or "/a/" plus "x.txt" gives
	 * "/a/x.txt". Without one, the object's first repository path is used; either way the endpoint
	 * maps the result to its display form.
	 */
	private static String calculateSyncObjectPath(EndpointInterface endpoint, final FileableCmisObject fCmisObject, final String parentFolder) {
		String filepath;
		if (parentFolder != null) {
			filepath = parentFolder;
			if (!filepath.endsWith(CMIS_FILE_SEPARATOR)) {
				filepath = filepath + CMIS_FILE_SEPARATOR;
			}
			filepath = filepath + fCmisObject.getName();
		} else {
			List<String> paths = fCmisObject.getPaths();
			filepath = paths.get(0);
		}
		return endpoint.getDisplayPath(filepath);
	}

	/**
	 * @return the user modification date of a document, or the cmis last modification date if there is none
	 */
	public static long getLastModificationDate(final CmisObject object) {
		// Only documents consult the user modification date. A missing property, an unparseable
		// value or a value of zero or less falls through to the CMIS last modification date; the
		// exceptions are logged, not rethrown.
		if (object instanceof Document) {
			Property<Object> property = object.getProperty(CMISUtil.DS_USER_MODIFICATION_DATE);
			try {
				long timeinMillis = parseTimeString(property.getValueAsString());
				if (timeinMillis > 0) {
					return timeinMillis;
				}
			} catch (Exception e) {
				log.error("Error while trying to get ds:modificationdate", e);
			}
		}
		return object.getLastModificationDate().getTimeInMillis();
	}

	private static long parseTimeString(String timeStr) throws ParseException {
		// A new formatter per call keeps callers from sharing the mutable state of a
		// SimpleDateFormat.
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
		return sdf.parse(timeStr).getTime();
	}

	private static SyncObject.Type determineSyncObjectType(final FileableCmisObject fCmisObject) {
		// check if cmis object is a folder
		if (fCmisObject instanceof Folder)
			return SyncObject.Type.FOLDER;

		// check if cmis object is a document
		if (fCmisObject instanceof Document)
			return SyncObject.Type.FILE;
		// Fileable objects that are neither folders nor documents get the UNKNOWN type.
		return SyncObject.Type.UNKNOWN;
	}
}
