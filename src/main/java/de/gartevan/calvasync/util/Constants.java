/*
 * Shared file locations under the user's home directory, classpath image paths, conflict-file
 * suffixes and a buffer size.
 */
package de.gartevan.calvasync.util;

import java.io.File;

public class Constants {
	public static final String CONFIG_PATH =
			System.getProperty("user.home") + File.separator + ".calvasync";

	public static final String BASE_SYNC_DIR = System.getProperty("user.home").replace("\\", "/")
			+ "/calvaSync";
	public static final String EXPLICIT_CONFIG_FILE = CONFIG_PATH + File.separator
			+ "predefined.properties";
	public static final String CONFIG_FILE =
			CONFIG_PATH + File.separator + "config.properties";

	public static final String IMAGE_APPICON_20_PNG = "/image/cs-appicon_20.png";
	public static final String IMAGE_APPICON_64_PNG = "/image/cs-appicon_64.png";
	public static final String SYNCCONFLICT_EXTENSION = ".syncconflict";
	public static final String CASECONFLICT_EXTENSION = ".caseconflict";

	public static final int BUFFERSIZE = 8192;

	private Constants() {
		// do not instantiate
	}
}
