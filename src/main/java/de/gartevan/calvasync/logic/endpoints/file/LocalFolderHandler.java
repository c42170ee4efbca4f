/*
 * Folder operations used by FileEndpoint and LocalFileHandler: creating directory trees inside a
 * base, deleting trees through the platform trash or directly, and producing a byte stream that
 * lists a folder's name and child names. createDirectories and getFileUtils are protected factory
 * points that wrap file-system and trash access.
 */
package de.gartevan.calvasync.logic.endpoints.file;

import com.sun.jna.platform.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class LocalFolderHandler {

	private static final Logger log = Logger.getLogger(LocalFolderHandler.class);

	/**
	 * Returns false when the base is not writable and throws IllegalStateException when the base
	 * is missing. A path that leaves the base after normalization raises IOException, and an
	 * existing directory is not an error.
	 */
	public boolean mkDirs(String path, String base)
			throws IOException {
		if (isBaseReadonly(base)) {
			log.error("Base folder '" + path + "' is not valid. " + toString());
			return false;
		}

		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		if (!Paths.get(base + path).toAbsolutePath().normalize().startsWith(basePath)) {
			throw new IOException("Folder '" + path + "' is not located inside the base folder '" + base + "'.");
		}

		File f = new File(base + path);
		Path p = createDirectories(f.toPath());

		// Files.createDirectories returns the directory or throws, so a normal return gives true.
		return p != null;
	}

	protected boolean isBaseReadonly(String directory) {
		File dir = new File(directory);
		if (!dir.exists()) {
			throw new IllegalStateException("Folder '" + directory + "' does not exist.");
		}
		return !dir.canWrite();
	}


	protected Path createDirectories(Path path) throws IOException {
		return Files.createDirectories(path);
	}

	protected void deleteFolderTree(File file) throws IOException {
		if (file.isDirectory()) {
			deleteDirectory(file);
		} else {
			log.warn("Try to delete folder '" + file.getName() + "', but it was not found. This is accepted because the parent folder might be deleted recently.");
		}
	}

	/**
	 * With a trash, a failed move is only logged. Without one, commons-io deletes the tree
	 * recursively, and its IOException propagates.
	 */
	protected void deleteDirectory(File f) throws IOException {
		log.info("Moving directory " + f.getName() + " to trash.");
		FileUtils fileUtils = getFileUtils();
		if (fileUtils.hasTrash()) {
			try {
				fileUtils.moveToTrash(new File[] { f.getAbsoluteFile() });
			} catch (IOException e) {
				log.info("Could not move directory " + f.getName() + " to trash. This is accepted because the parent folder might be deleted recently.", e);
			}
		} else {
			log.info("No trash available. Deleting directory " + f.getName());
			org.apache.commons.io.FileUtils.deleteDirectory(f.getAbsoluteFile());
		}
	}

	protected FileUtils getFileUtils() {
		return FileUtils.getInstance();
	}

	/**
	 * get the string containing the name of the given file and the names of its children separated by a colon
	 *
	 * @param file the folder whose name and child names are collected
	 * @return the child name string
	 */
	protected String getChildNameString(File file) {
		// Example: folder "docs" with children "a.txt" and "b" gives "docs:a.txt:b"; child order
		// is whatever listFiles returns.
		File[] children = file.listFiles();
		StringBuilder sb = new StringBuilder(file.getName());
		if (children != null) {
			for (File f : children) {
				sb.append(":").append(f.getName());
			}
		}
		return sb.toString();
	}

	public InputStream getFolderInputStream(File directory) {
		String childNameString = getChildNameString(directory);
		// The name string is encoded as UTF-8 so the stream content does not depend on the
		// platform charset.
		byte[] bytes = childNameString.getBytes(Charset.forName("UTF-8"));
		return new ByteArrayInputStream(bytes);
	}

}
