/*
 * Static string and path helpers for the sync logic: wildcard matching of path segments, parent
 * and file name extraction, base-path removal, labelled "time ago" text, mapping of localized
 * top-level folder names to server paths, and naming and detection of case-only name conflicts.
 */
package de.gartevan.calvasync.util;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class Helper {
	private static final Logger log = Logger.getLogger(Helper.class);

	private static final long SECONDS_DIVIDER = 1000L;
	private static final long MINUTES_DIVIDER = 60L;
	private static final long HOURS_DIVIDER = 24L;
	private static final long YEARS_DIVIDER = 365L;

	// Constructor set to private
	private Helper() {
	}

	/**
	 * Returns true when any "/"-separated segment of name matches, where "*" stands for any run of
	 * characters. An empty pattern matches nothing; a pattern without "*" needs an exactly equal
	 * segment.
	 */
	public static boolean wildCardMatch(String name, String pattern) {
		if (pattern.isEmpty()) {
			return false;
		}

		// The -1 limit keeps empty leading and trailing parts, so "*.tmp" becomes ["", ".tmp"] and
		// the empty part passes the startsWith check.
		final List<String> cards = Arrays.asList(pattern.split("\\*", -1));
		final List<String> elements = Arrays.asList(name.split("/"));

		return elements.stream().anyMatch(element -> {

			if (cards.size() == 1) {
				return element.equals(cards.get(0));
			}
			else if (element.startsWith(cards.get(0)) && element.endsWith(cards.get(cards.size() - 1))) {

				// Cards are searched left to right, each after the previous match. Segment "abXc"
				// with pattern "a*X*c": "a" at 0 leaves "bXc", "X" at 1 leaves "c", "c" at 0
				// leaves "", so it matches.
				for (final String card : cards) {
					final int idx = element.indexOf(card);

					// A card did not match
					if (idx == -1) {
						return false;
					}

					// Move forward
					element = element.substring(idx + card.length());
				}
			}
			else {
				// Does not match the first and the last card
				return false;
			}

			return true;
		});
	}

	/**
	 * A trailing separator is ignored: "/a/b/" and "/a/b" both give "/a", and "/a" gives "/"
	 * because an empty result becomes the separator. A path without the separator comes back
	 * unchanged.
	 */
	public static String getParentFolderPath(final String fullPath, final String fileseparator) {
		String pathString = fullPath;
		if (pathString.endsWith(fileseparator)) {
			pathString = pathString.substring(0, pathString.length() - fileseparator.length());
		}
		final int index = pathString.lastIndexOf(fileseparator);
		if (index >= 0) {
			pathString = fullPath.substring(0, index);
		}
		if (pathString.length() == 0) {
			pathString = fileseparator;
		}

		return pathString;
	}

	public static String removeBasePath(final String path, final String base) {
		// Quoting makes base literal text; its first occurrence anywhere in path is removed, not
		// only a leading one.
		return path.replaceFirst(Pattern.quote(base), "");
	}

	/**
	 * Splits on "/" only; since split drops trailing empty strings, "a/b/" gives "b" and "/" gives
	 * "".
	 */
	public static String getFileName(final String filePath) {
		String[] token = filePath.split("/");
		String name = "";
		if (token.length > 0) {
			name = token[token.length - 1];
		}
		return name;
	}

	/**
	 * diff holds whole minutes and each larger unit uses integer division: 90 minutes gives 1
	 * hour, 4320 minutes gives 72 hours and so 3 days. The label template receives the number and
	 * the unit label.
	 */
	public static String getSinceTimeAsString(final Date date) {
		if (date == null) {
			return null;
		}

		final Date now = new Date();

		long diff = now.getTime() - date.getTime();
		diff = diff / SECONDS_DIVIDER / MINUTES_DIVIDER;

		final String outputString = Labels.getLabel("actionwindowcontroller.time.datestring.before");

		if (diff < MINUTES_DIVIDER) {
			return outputString.formatted(diff, Labels.getLabel("helper.time.minutes"));
		}

		diff = diff / MINUTES_DIVIDER;
		if (diff < HOURS_DIVIDER) {
			return outputString.formatted(diff, Labels.getLabel("helper.time.hours"));
		}

		diff = diff / HOURS_DIVIDER;
		if (diff < YEARS_DIVIDER) {
			return outputString.formatted(diff, Labels.getLabel("helper.time.days"));
		}

		diff = diff / YEARS_DIVIDER;
		return outputString.formatted(diff, Labels.getLabel("helper.time.years"));
	}

	/**
	 * Only a leading localized "my files" name becomes /home/ plus the user name, and a leading
	 * workspace name becomes /workspace; other paths are returned unchanged.
	 */
	public static String replaceMyFiles(String remoteUsername, String pathToReplace) {
		String path = pathToReplace;
		final String myFiles = "/" + Labels.getLabel("settingsmodel.my.files");
		final String workspace = "/" + Labels.getLabel("settingsmodel.workspace");

		if (path.startsWith(myFiles)) {
			path = path.replaceFirst(myFiles, "/home/" + remoteUsername);
		}
		else if (path.startsWith(workspace)) {
			path = path.replaceFirst(workspace, "/workspace");
		}

		return path;
	}

	/**
	 * Inserts the suffix before the last dot: "report.pdf" becomes "report.caseconflict.pdf",
	 * "README" becomes "README.caseconflict", ".bashrc" becomes ".caseconflict.bashrc".
	 */
	public static String addedCaseConflictExtension(final String name) {
		if (name.lastIndexOf('.') != -1) {
			return name.substring(0, name.lastIndexOf('.')) + Constants.CASECONFLICT_EXTENSION
					+ name.substring(name.lastIndexOf('.'), name.length());
		}
		else {
			return name + Constants.CASECONFLICT_EXTENSION;
		}
	}

	// a conflict exists if the file system resolves the path to a name with different case
	public static boolean checkCaseSensitiveNameConflict(final SyncObject remoteFile,
			final EndpointInterface local) {
		final String path = local.getBase() + remoteFile.getName();
		final File file = new File(path);

		try {
			final String canonicalPath = file.getCanonicalPath();
			final String replacePath = path.replace("/", File.separator);

			// Any difference from the canonical path counts as a conflict, including one from
			// resolved links or relative segments; an I/O error is logged and treated as no
			// conflict.
			if (replacePath.equals(canonicalPath)) {
				return false;
			}
			else {
				return true;
			}

		}
		catch (final IOException e) {
			log.error("Error while get CanonicalPath", e);
			return false;
		}
	}
}
