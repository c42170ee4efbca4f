/*
 * Sync endpoint over a local directory tree. connect() must run before browse(): it resolves the
 * root folder from the configured Endpoint directory, which setEndpoint may replace after
 * construction. Browsing turns each file and folder into a SyncObject whose name is its absolute
 * path with forward slashes and the base removed, with children visited depth-first in collation
 * order. Writes, deletes, folder creation and timestamp updates are handed to the LocalFileHandler
 * and LocalFolderHandler, with the base directory passed on each call. On Windows, hidden entries
 * are skipped unless windowsHiddenSync is set.
 */
package de.gartevan.calvasync.logic.endpoints.file;

import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class FileEndpoint implements EndpointInterface {

	/**
	 * Message for entries that are neither a regular file nor a directory; the entry name or path
	 * fills the placeholder.
	 */
	private static final String UNIDENTIFIED_OBJECT = "Unidentified object '%s'.";

	private static final Logger log = Logger.getLogger(FileEndpoint.class);

	private Endpoint endpoint;
	/**
	 * Stays null until connect() resolves it from the endpoint directory.
	 */
	private File rootFolder = null;
	/**
	 * False by default, so hidden entries on Windows are left out of browsing.
	 */
	private boolean windowsHiddenSync = false;

	private LocalFolderHandler localFolderHandler;

	private LocalFileHandler localFileHandler;

	/**
	 * Leaves the handlers and the endpoint null; the setters and setEndpoint must supply them
	 * before use.
	 */
	public FileEndpoint() {
	}

	/**
	 * The default local endpoint keeps getDirectory() working until the real endpoint is set.
	 */
	public FileEndpoint(LocalFolderHandler folderHandler, LocalFileHandler fileHandler) {
		localFolderHandler = folderHandler;
		localFileHandler = fileHandler;
		// set default endpoint, is overwritten afterwards by repository
		endpoint = SettingsModel.createDefaultLocalEndpoint();

		log.info("New FileEndpoint created.");
	}

	/**
	 * Walks the whole tree from the folder resolved by connect(), so connect() must have been
	 * called first.
	 */
	@Override
	public List<SyncObject> browse() throws IOException {
		return browse(this.rootFolder);
	}

	/**
	 * Collects the given file and, if it is a folder, all of its descendants.
	 */
	public List<SyncObject> browse(final File file)
			throws IOException {
		List<SyncObject> items = new ArrayList<>();

		// Returning early also leaves out the whole subtree of a hidden folder, because none of
		// its children are visited.
		if (!windowsHiddenSync && SystemUtils.IS_OS_WINDOWS && file.isHidden()) {
			return items;
		}

		final SyncObject item = new SyncObject(this);
		// Backslashes become forward slashes before Helper.removeBasePath strips the base, so
		// names use "/" on every platform.
		final String name = Helper.removeBasePath(getAbsolutePath(file), getBase());
		item.setName(name);
		item.setModificationDate(file.lastModified());
		// File time serves as both the modification date and the client time.
		item.setClientTime(file.lastModified());
		if (file.isDirectory()) {
			item.setType(SyncObject.Type.FOLDER);
			items.add(item);

			// listFiles returns null on an I/O error; the folder is then reported without
			// children.
			File[] children = file.listFiles();
			if (children != null) {
				List<File> files = Arrays.asList(children);
				// Sorting before recursion fixes the order: each folder, then its sorted children,
				// each followed by its own subtree.
				sortFiles(files);
				items.addAll(getSyncObjects(files));
			}
		} else if (file.isFile()) {
			item.setType(SyncObject.Type.FILE);
			item.setSize(file.length());
			// probeContentType returns null when the type cannot be determined, so the MIME type
			// may be null.
			item.setMime(Files.probeContentType(Paths.get(file.getPath())));
			items.add(item);
		} else {
			// Such entries are logged and not added.
			log.warn(UNIDENTIFIED_OBJECT.formatted(file.getName()));
		}

		return items;
	}

	/**
	 * Returns the given folder plus its immediate subfolders only. A file yields an empty list,
	 * and children are neither sorted nor filtered for hidden status.
	 */
	public List<SyncObject> browseOnlyOneLevel(final File file) throws IOException {
		List<SyncObject> items = new ArrayList<>();

		if (!windowsHiddenSync && SystemUtils.IS_OS_WINDOWS && file.isHidden()) {
			return items;
		}

		final SyncObject item = new SyncObject(this);
		final String name = Helper.removeBasePath(getAbsolutePath(file), getBase());
		item.setName(name);
		item.setModificationDate(file.lastModified());
		item.setClientTime(file.lastModified());
		if (file.isDirectory()) {
			item.setType(SyncObject.Type.FOLDER);
			items.add(item);
			addChildFolders(file, items);
		}
		else if (file.isFile()){
			return items;
		}
		else {
			log.warn(UNIDENTIFIED_OBJECT.formatted(file.getName()));
		}
		return items;
	}

	private void addChildFolders(final File file, List<SyncObject> items) {
		final File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		// A SyncObject is built for every child, but only directories are added to the list.
		for (final File child : children) {
			final SyncObject childItem = new SyncObject(this);
			final String childName = Helper.removeBasePath(getAbsolutePath(child), getBase());
			childItem.setName(childName);
			childItem.setModificationDate(child.lastModified());
			childItem.setClientTime(child.lastModified());
			if (child.isDirectory()) {
				childItem.setType(SyncObject.Type.FOLDER);
				items.add(childItem);
			}
		}
	}

	/**
	 * sort by name with locale-specific collation, e.g. [A, Ä, B] instead of [A, B, Ä]
	 *
	 * @param files list of files to sort
	 */
	private void sortFiles(List<File> files) {
		// Collator.getInstance() uses the default locale and is fetched anew for each comparison.
		Collections.sort(files, (o1, o2) -> Collator.getInstance().compare(o1.getName(), o2.getName()));
	}

	/**
	 * Browses each of the given files recursively.
	 *
	 * @param children files to browse
	 * @return list of sync objects
	 */
	private List<SyncObject> getSyncObjects(final List<File> children)
			throws IOException {
		List<SyncObject> items = new ArrayList<>();
		for (File f : children) {
			// Each child goes through the full browse(File), so hidden checks and recursion apply
			// at every level.
			List<SyncObject> si = browse(f);
			if (si != null) {
				items.addAll(si);
			}
		}
		return items;
	}

	/**
	 * Looks up one item by display name. The exact names "/home" and "/workspace" map back to the
	 * labelled local folder names, the reverse of the CMIS mapping. Returns null when the item is
	 * missing, fails the exact-path check, or is neither a file nor a folder.
	 */
	@Override
	public SyncObject getSyncObject(final String objectName)
			throws IOException {

		String syncObjectName;

		if ("/home".equals(objectName)) {
			syncObjectName = "/" + Labels.getLabel("settingsmodel.my.files");
		} else if ("/workspace".equals(objectName)) {
			syncObjectName = "/" + Labels.getLabel("settingsmodel.workspace");
		} else {
			syncObjectName = objectName;
		}

		// Slashes become the platform separator so the name can equal the canonical path compared
		// in localFileExists.
		final String fullname = (getDirectory() + syncObjectName).replace("/", File.separator);
		// LocalFileHandler requires the full name to equal the canonical path, so a difference in
		// case, a relative base or a symbolic link also leads to null here.
		if (!localFileExists(fullname)) {
			return null;
		}

		final File file = localFileHandler.createFile(fullname);
		final SyncObject syncObject = new SyncObject(this);
		// The name is rebuilt from the actual file, the same way browse names it, so both lookups
		// produce matching names.
		syncObjectName = Helper.removeBasePath(getAbsolutePath(file), getBase());
		syncObject.setName(syncObjectName);
		syncObject.setModificationDate(file.lastModified());
		syncObject.setClientTime(file.lastModified());
		// Local lookups always report the checksum "0".
		syncObject.setCheckSum("0");

		if (file.isDirectory()) {
			syncObject.setType(SyncObject.Type.FOLDER);
		} else if (file.isFile()) {
			syncObject.setType(SyncObject.Type.FILE);
			syncObject.setSize(file.length());
			syncObject.setMime(Files.probeContentType(Paths.get(file.getPath())));
		} else {
			final String prefix = getClass().getSimpleName() + ".getSyncObject: ";
			log.warn(prefix + file.getName() + " could not be identified as a directory or a file.");
			return null;
		}

		return syncObject;

	}

	protected boolean localFileExists(final String fullname)
			throws IOException {
		return localFileHandler.localFileExists(fullname);
	}

	private String getAbsolutePath(final File file) {
		// The regex "\\\\" matches a single backslash.
		return file.getAbsolutePath().replaceAll("\\\\", "/");
	}

	/**
	 * This class needs the endpoint to determine {@link #getDirectory()}, so it has
	 * to be set.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void setEndpoint(Endpoint localEP) {
		this.endpoint = localEP;
	}

	@Override
	public void setProxyAuthenticationCredentials(ProxyAuthenticationCredentials proxyAuthenticationCredentials) {
		// FileEndpoint needs no logon
	}


	/**
	 * {@inheritDoc}
	 *
	 * @throws IllegalStateException
	 *             if the base directory does not exist
	 */
	@Override
	public boolean connect() {
		this.rootFolder = localFileHandler.createFile(endpoint.getDirectory());
		if (rootFolder.exists()) {
			return true;
		}
		throw new IllegalStateException("Invalid base directory in FileEndpoint: '" + endpoint.getDirectory() + "'");
	}

	@Override
	public String writeFile(SyncObject fileObject) throws IOException {
		return localFileHandler.writeFile(fileObject, getBase());
	}

	@Override
	public boolean mkDirs(String path) throws IOException {
		return localFolderHandler.mkDirs(path, getBase());
	}

	@Override
	public void deleteFolderTree(String foldername) throws IOException {
		// Both paths are normalized, so a name such as "/../other" that leaves the base is
		// rejected before anything is deleted.
		Path basePath = Paths.get(getDirectory()).toAbsolutePath().normalize();
		if (!Paths.get(getDirectory() + foldername).toAbsolutePath().normalize().startsWith(basePath)) {
			throw new IOException("Folder '" + foldername + "' is not located inside the base folder '" + getDirectory() + "'.");
		}
		File file = localFileHandler.createFile(getDirectory() + foldername);
		localFolderHandler.deleteFolderTree(file);
	}

	protected void deleteDirectory(File folder) throws IOException {
		localFolderHandler.deleteDirectory(folder);
	}

	@Override
	public void deleteFile(String filepath) throws IOException {
		localFileHandler.deleteFile(filepath, getBase());
	}

	@Override
	public String getBase() {
		return getDirectory();
	}

	@Override
	public InputStream getInputStream(String itemname) throws IOException {
		// A file yields its content; a folder yields the text of its name and child names from
		// LocalFolderHandler.
		File file = localFileHandler.createFile(getBase() + itemname);
		if (file.isFile()) {
			return localFileHandler.getFileInputStream(file);
		} else if (file.isDirectory()) {
			return localFolderHandler.getFolderInputStream(file);
		} else {
			throw new IOException(UNIDENTIFIED_OBJECT.formatted(file.getAbsolutePath()));
		}
	}

	@Override
	public boolean isBaseReadonly() {
		// LocalFolderHandler throws IllegalStateException when the directory does not exist, so
		// toString() throws as well in that case.
		return localFolderHandler.isBaseReadonly(getDirectory());
	}

	@Override
	public String toString() {
		return "[" + getDirectory() + ";readonly=" + isBaseReadonly() + "]";
	}

	@Override
	public boolean exists(String item) throws IOException {
		return localFileHandler.exists(item, getBase());
	}

	@Override
	public SyncObject updateSyncObject(SyncObject object) throws IOException {
		return null;
	}

	@Override
	public String getDirectory() {
		return endpoint.getDirectory();
	}

	public LocalFolderHandler getLocalFolderHandler() {
		return localFolderHandler;
	}

	public LocalFileHandler getLocalFileHandler() {
		return localFileHandler;
	}

	public void setLocalFolderHandler(LocalFolderHandler folderHandler) {
		this.localFolderHandler= folderHandler;
	}

	public void setLocalFileHandler(LocalFileHandler fileHandler) {
		this.localFileHandler= fileHandler;
	}

	@Override
	public boolean updateLastModificationDate(SyncObject file, long date) throws IOException {
		return localFileHandler.updateLastModificationDate(file, getBase(), date);
	}

	public void setWindowsHiddenSync(boolean windowsHiddenSync) {
		this.windowsHiddenSync = windowsHiddenSync;
	}
}
