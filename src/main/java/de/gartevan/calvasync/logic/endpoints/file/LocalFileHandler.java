/*
 * File-level operations for FileEndpoint, each taking a base directory and a slash-separated item
 * name appended to it. Writes, deletes and timestamp updates first check with isInsideBase that
 * the normalized joined path stays under the normalized base. writeFile relies on the
 * LocalFolderHandler given to the constructor to create a missing parent folder. Deletion moves
 * files to the platform trash through JNA FileUtils when one exists and otherwise deletes them
 * directly. createFile and getFileUtils are the single points where File objects and trash access
 * are created.
 */
package de.gartevan.calvasync.logic.endpoints.file;

import com.sun.jna.platform.FileUtils;

import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class LocalFileHandler {

	private static final Logger log = Logger.getLogger(LocalFileHandler.class);
	private LocalFolderHandler localFolderHandler = null;

	/**
	 * Leaves localFolderHandler null, so writeFile needs the other constructor whenever a parent
	 * folder has to be created.
	 */
	public LocalFileHandler() {
	}

	public LocalFileHandler(LocalFolderHandler folderHandler) {
		this.localFolderHandler = folderHandler;
	}

	/**
	 * Steps in order: free-space check, containment check, parent creation, content copy,
	 * modification time. The result is always the empty string.
	 */
	public String writeFile(SyncObject fileObject, String base) throws IOException {

		// File.getFreeSpace returns 0 for a base that names no partition, so any non-empty file is
		// then refused.
		long freeSpace = createFile(base).getFreeSpace();

		if (fileObject.getSize() > freeSpace) {
			throw new IOException(
					"Not enough free space available on local disk. File '" + fileObject.getName() + "' needs " + fileObject.getSize() + " bytes.");
		}

		// Example: base "/data/sync" with name "/../x" normalizes to "/data/x", which is outside
		// the base and refused.
		if (!isInsideBase(fileObject.getName(), base)) {
			throw new IOException("File '" + fileObject.getName() + "' is not located inside the base folder '" + base + "'.");
		}

		// check if parent folder exists and if not, create it
		createParentFolderIfNotAvailable(fileObject.getName(), base);

		File f = createFile(base + fileObject.getName());
		if (!f.exists()) {
			log.info("FileEndpoint.writeFile(...): File '" + f.getAbsolutePath() + "' does not exist.");
		}

		// store the file
		try (FileOutputStream fos = new FileOutputStream(f); InputStream stream = fileObject.getInputStream();) {
			// A copy failure is logged and rethrown, so the caller does not take the file as synced.
			IOUtils.copy(stream, fos, Constants.BUFFERSIZE);
		} catch (IOException e) {
			log.error("Error write file.", e);
			throw e;
		}

		boolean success = false;
		// The time is set only after the streams are closed, because writing would otherwise
		// update it again; a failure is only logged.
		if (f.exists())
			success = f.setLastModified(fileObject.getModificationDate());
		if (!success) {
			log.warn("Setting modification date of file '" + fileObject.getName() + "' failed.");
		}
		return "";
	}

	private void createParentFolderIfNotAvailable(String filepath, String base)
			throws IOException {
		String parentFolderPath = Helper.getParentFolderPath(filepath, "/");
		if (!exists(parentFolderPath, base)) {
			localFolderHandler.mkDirs(parentFolderPath, base);
			log.info("Folder '" + parentFolderPath + "' has been created, because a document has to be created in it.");
		}
	}

	/**
	 * Plain existence test on base + item, with no containment check.
	 */
	protected boolean exists(String item, String base)
			throws IOException {
		String fullpath = base + item;
		File file = createFile(fullpath);
		return file.exists();
	}


	protected File createFile(String path) {
		return new File(path);
	}

	/**
	 * Path.startsWith compares whole name elements, so "/data/sync2" does not count as inside
	 * "/data/sync".
	 */
	private static boolean isInsideBase(String item, String base) {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(base + item).toAbsolutePath().normalize();
		return target.startsWith(basePath);
	}

	protected FileInputStream getFileInputStream(File file) throws IOException {
		try {
			return new FileInputStream(file);
		} catch (Exception e) {
			throw new IOException("Could not create InputStream for local file '" + file.getAbsolutePath() + "'.", e);
		}
	}

	protected boolean localFileExists(String fullname) throws IOException {

		File file = createFile(fullname.replace("/", File.separator));
		// True only if the file exists and the given name, with platform separators, equals its
		// canonical path exactly.
		return file.exists() && fullname.replace("/", File.separator).equals(file.getCanonicalPath());
	}


	/**
	 * Refuses names outside the base with an IOException. Directories are never deleted here.
	 * Failures such as a missing file, a directory or a trash error are logged, not thrown.
	 */
	protected void deleteFile(String filepath, String directory) throws IOException {
		if (!isInsideBase(filepath, directory)) {
			throw new IOException("File '" + filepath + "' is not located inside the base folder '" + directory + "'.");
		}
		File f = createFile(directory + filepath);
		boolean success = false;
		if (!f.isDirectory()) {
			FileUtils fileUtils = getFileUtils();
			if (fileUtils.hasTrash()) {
				log.info("Moving file " + f.getName() + " to trash.");
				try {
					fileUtils.moveToTrash(new File[] { f.getAbsoluteFile() });
					success = true;
				} catch (IOException e) {
					log.warn("Could not move file" + filepath + " to trash", e);
				}
			} else {
				log.info("No trash available. Deleting file " + f.getName());
				if (f.exists() && f.isFile()) {
					success = f.delete();
				}
			}
		}
		if (!success) {
			log.warn("Fail to delete file '" + filepath + "'. This is accepted because the parent folder might be deleted recently.");
		}
	}

	protected FileUtils getFileUtils() {
		return FileUtils.getInstance();
	}

	/**
	 * Returns false without changing anything for names outside the base, missing files and
	 * directories.
	 */
	public boolean updateLastModificationDate(SyncObject fileObject, String base, long date) {

		File f = createFile(base + fileObject.getName());
		boolean success = false;
		if (isInsideBase(fileObject.getName(), base) && f.exists() && !f.isDirectory()) {
			success = f.setLastModified(date);
		}

		if (!success) {
			log.warn("Fail to change modification date of file " + fileObject.getName());
		}

		return success;
	}
}
