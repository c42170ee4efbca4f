package de.gartevan.calvasync.logic.common;

import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.index.IndexEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * EndpointFactory sets the endpoint and proxy credentials before the instance is returned, so the
 * other methods may rely on both being set.
 */
public interface EndpointInterface {

	void setEndpoint(Endpoint endpoint);

	void setProxyAuthenticationCredentials(ProxyAuthenticationCredentials proxyAuthCred);

	boolean connect();

	String getBase();

	boolean isBaseReadonly();

	List<SyncObject> browse() throws IOException;

	/**
	 * Returns the SyncObject for given path.
	 * 
	 * @param path
	 * @throws IOException
	 */
	SyncObject getSyncObject(String path) throws IOException;

	SyncObject updateSyncObject(SyncObject item) throws IOException;

	/**
	 * The first date is the moment the entry is built. The second is the item's modification date,
	 * already cut to whole seconds by SyncObject.
	 */
	default IndexEntry createIndexEntry(final SyncObject item) throws IOException {
		return new IndexEntry(new Date(), new Date(item.getModificationDate()), item.getName(),
				item.getServerObjectId(), item.getCheckSum());
	}

	boolean exists(String path) throws IOException;

	void deleteFolderTree(String path) throws IOException;

	void deleteFile(String path) throws IOException;

	InputStream getInputStream(String path) throws IOException;

	/**
	 * Writes the given SyncObject to the directory.
	 * 
	 * @param file
	 * @throws IOException
	 */
	String writeFile(SyncObject file) throws IOException;

	boolean mkDirs(String path) throws IOException;

	String getDirectory();

	/**
	 * Returns the path unchanged unless an endpoint overrides it for display.
	 */
	default String getDisplayPath(final String path) {
		return path;
	}

	/**
	 * Updates the last modification date of a file
	 * 
	 * @param syncObject
	 * @param modificationDate
	 *            Date that file will be set to
	 * @return
	 * @throws IOException
	 */
	boolean updateLastModificationDate(SyncObject syncObject, long modificationDate) throws IOException;

}
