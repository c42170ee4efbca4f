/*
 * Writes and reads documents in a CMIS repository through an OpenCMIS session, resolving paths
 * against a subdirectory and the lower-cased remote user name from the settings. writeFile looks
 * the target path up first: an existing document is updated, by check-out and check-in when it is
 * versionable or by replacing properties and content otherwise. When the lookup throws
 * CmisObjectNotFoundException, a new major-version document is created in the parent folder, which
 * is created itself if it is missing. getInputStream returns a document's content, or for a folder
 * a small text listing of its children.
 */
package de.gartevan.calvasync.logic.endpoints.cmis;

import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.log4j.Logger;

public class CMISDocumentHandler {

	private static final Logger log = Logger.getLogger(CMISDocumentHandler.class);

	/**
	 * Object type set on every document written by writeFile.
	 */
	private static final String OBJECT_TYPE_ID_DOCUMENT = "cmis:document";

	private final SettingsModel settingsModel;

	@Inject
	public CMISDocumentHandler(final SettingsModel settingsModel) {
		this.settingsModel = settingsModel;
	}

	public String writeFile(final Session session, final String subDirectory, final SyncObject file) throws IOException {
		// The NAME property holds only the file name part of the path, while the modification date
		// goes into a separate user date property.
		final Map<String, Object> properties = new HashMap<>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, OBJECT_TYPE_ID_DOCUMENT);
		properties.put(PropertyIds.NAME, Helper.getFileName(file.getName()));
		properties.put(CMISUtil.DS_USER_MODIFICATION_DATE, new Date(file.getModificationDate()));

		// Opens the content from the file's source endpoint; the finally block below closes it
		// whichever branch runs.
		final ContentStream contentStream = session.getObjectFactory().createContentStream(file.getName(), file.getSize(),
				file.getMime(), file.getInputStream());
		// Stays empty when a lookup returns null or creation fails, so callers receive "" rather
		// than an id.
		String objectId = "";
		final CmisObject object;

		try {
			// A missing object is expected to surface as CmisObjectNotFoundException; a null
			// result writes nothing.
			object = CMISUtil.getObjectByPath(session, subDirectory, file.getName(), getUsername());
			if (object != null) {
				log.info("CMIS Document '" + file.getName() + "' was found --> update document ...");
				objectId = object.getId();
				updateDocument(session, contentStream, objectId, properties);
			}
		} catch (final CmisObjectNotFoundException onfe) {
			log.info("CMIS Document '" + file.getName() + "' was not found --> create new document.", onfe);

			final Document doc = createNewDocument(session, subDirectory, contentStream,
					Helper.getParentFolderPath(file.getName(), CMISUtil.CMIS_FILE_SEPARATOR), properties);
			if (doc != null) {
				objectId = doc.getId();
				// When the created document is not the latest version, the id of the latest
				// version is returned instead.
				if (!doc.isLatestVersion()) {
					objectId = doc.getObjectOfLatestVersion(false).getId();
				}
			} else {
				log.error("Document with name '" + file.getName() + "' could not be created.");
			}
		} finally {
			// Runs after update or creation and also when another exception leaves the try block.
			contentStream.getStream().close();
		}
		return objectId;
	}

	private String getUsername() {
		// Lower-cased before every lookup; a null user throws NullPointerException here.
		return settingsModel.getConnectionSettings().getRemoteEndpoint().getUser().toLowerCase();
	}

	private CmisObject getObjectById(final Session session, final String id) {
		CmisObject cmisObject = null;
		try {
			// CMIS errors are logged and null is returned, so updateDocument then falls into its
			// "not a document" branch.
			cmisObject = session.getObject(id);
		} catch (final CmisBaseException e) {
			log.error("CMISEndpoint.getObjectById('" + id + "'): CMIS Object not found.", e);
		}
		return cmisObject;
	}

	private void updateDocument(final Session session, final ContentStream stream, final String objectId,
			final Map<String, Object> properties) {
		final CmisObject cmisObject = getObjectById(session, objectId);
		if (cmisObject instanceof final Document docFile) {
			if (docFile.isVersionable()) {
				// checkOut returns the id of the working copy; checkIn(true, ...) stores the new
				// properties and content as a major version.
				final Document workingCopy = (Document) session.getObject(docFile.checkOut());
				workingCopy.checkIn(true, properties, stream, "Updated by BFMSync.");
			} else {
				// Non-versionable documents get their properties updated first, then their content
				// overwritten because the overwrite flag is true.
				docFile.updateProperties(properties);
				docFile.setContentStream(stream, true);
			}
		} else {
			log.error("Object with id '" + objectId + "' is not a document, cannot update it.");
		}
	}

	private Document createNewDocument(final Session session, final String subDirectory, final ContentStream stream,
			final String folderName, final Map<String, Object> properties) {
		// getParent may create the missing folder path; if the result is not a Folder, null is
		// returned and writeFile logs the failure.
		final CmisObject parentObject = getParent(session, subDirectory, folderName);
		if (parentObject instanceof final Folder parentFolder) {
			final Document newDoc = parentFolder.createDocument(properties, stream, VersioningState.MAJOR);
			log.info("New document '" + properties.get(PropertyIds.NAME) + "' has been created.");
			return newDoc;
		}
		log.error(".createNewDocument(): '" + folderName + "' is not a valid folder.");
		return null;
	}

	private CmisObject getParent(final Session session, final String subDirectory, final String folderName) {
		CmisObject parentObject = null;
		try {
			// Only CmisObjectNotFoundException triggers folder creation; other CMIS errors
			// propagate to the caller.
			parentObject = CMISUtil.getObjectByPath(session, subDirectory, folderName, getUsername());
		} catch (final CmisObjectNotFoundException e) {
			parentObject = CMISUtil.createCMISFolderPath(session, subDirectory, folderName, getUsername());
			log.info("Folder '" + folderName + "' has been created because a document has to be created in it", e);
		}
		return parentObject;
	}

	public InputStream getInputStream(final Session session, final String subDirectory, final String path) throws IOException {
		InputStream result = null;
		// A not-found exception from this lookup is not caught and reaches the caller.
		final CmisObject cmisObject = CMISUtil.getObjectByPath(session, subDirectory, path, getUsername());
		if (cmisObject instanceof final Document doc) {
			final ContentStream contentStream = doc.getContentStream();
			// A document without content yields a null stream, which is logged below and returned
			// as null.
			if (contentStream != null) {
				result = contentStream.getStream();
			}
		} else if (cmisObject instanceof final Folder folder) {
			// Folder "docs" with children "a.txt" and "b" yields the bytes of "docs:a.txt:b".
			result = new ByteArrayInputStream(getBytes(folder));
		}
		if (result == null) {
			log.error("getInputStream( ... ). The input stream for the object '" + path + "' can not be created.");
		}
		return result;
	}

	/**
	 * @param folder
	 * @return the name of the provided folder followed by the names of all its child objects, separated by ':', as
	 *         UTF-8 encoded byte[]
	 */
	private byte[] getBytes(final Folder folder) throws IOException {
		final ItemIterable<CmisObject> objects = folder.getChildren();
		final StringBuilder sb = new StringBuilder(folder.getName());
		for (final CmisObject child : objects) {
			sb.append(":").append(child.getName());
		}
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}

}
