/*
 * Holds the metadata of one file or folder as seen by a sync endpoint: its name as a path, MIME
 * type, size, server id, checksum and modification date rounded down to whole seconds. The base
 * path and the content are read through the endpoint the object came from. A backup flag changes
 * the name that getName reports without touching the stored one. Only the three client, index and
 * server timestamp accessors are synchronized; every other field is read and written without
 * locking.
 */
package de.gartevan.calvasync.logic.common;

import de.gartevan.calvasync.util.Constants;

import java.io.IOException;
import java.io.InputStream;

public class SyncObject {

	public enum Type {
		FILE, FOLDER, UNKNOWN
	}

	/**
	 * Divisor and multiplier that cut millisecond times down to whole seconds in
	 * setModificationDate.
	 */
	private static final long SECONDS_DIVIDER = 1000;

	/**
	 * Stays null unless given; getBasePath, getFullPath and getInputStream dereference it and
	 * throw NullPointerException while it is null.
	 */
	private EndpointInterface sourceEndpoint = null;
	/**
	 * Empty until setName is called; setName itself never stores an empty name, it turns one into
	 * "/".
	 */
	private String name = "";
	private String mime = "no-mimetype";
	private long size;
	private long modificationDate = 0;
	private Type type = Type.FILE;
	private String serverObjectId = null;
	private String checkSum;
	private long clientTimestamp = 0;
	private long indexTimestamp = 0;
	private long serverTimestamp = 0;
	private boolean isBackup = false;

	public SyncObject(final EndpointInterface endpoint) {
		sourceEndpoint = endpoint;
	}

	/**
	 * Each of these timestamp getters and setters locks on this object, unlike the plain accessors
	 * further down.
	 */
	public synchronized long getIndexTime() {
		return indexTimestamp;
	}

	public synchronized void setIndexTime(final long indexTime) {
		indexTimestamp = indexTime;
	}

	public synchronized long getServerTime() {
		return serverTimestamp;
	}

	public synchronized void setServerTime(final long serverTime) {
		serverTimestamp = serverTime;
	}

	public synchronized long getClientTime() {
		return clientTimestamp;
	}

	public synchronized void setClientTime(final long clientTime) {
		clientTimestamp = clientTime;
	}

	@Override
	public String toString() {
		return "SyncObject {type=" + type + "; name='" + name + "'; mime=" + mime + ", size=" + size
				+ ", modificationDate=" + modificationDate + "'; sourceEndpoint=" + sourceEndpoint + ", , objectId="
				+ serverObjectId + "}";
	}

	/**
	 * 
	 * @return the base path of the source endpoint
	 */
	public String getBasePath() {
		return sourceEndpoint.getBase();
	}

	public EndpointInterface getSourceEndpoint() {
		return sourceEndpoint;
	}

	public void setSourceEndpoint(final EndpointInterface sourceEndpoint) {
		this.sourceEndpoint = sourceEndpoint;
	}

	public InputStream getInputStream() throws IOException {
		// Uses the stored name rather than getName(), so a backup object still reads its content
		// under the original path.
		return sourceEndpoint.getInputStream(name);
	}

	/**
	 * 
	 * @return full path
	 */
	public String getFullPath() {
		// Joins the base and the raw name directly, e.g. base "/data" and name "/a.txt" give
		// "/data/a.txt"; the conflict suffix of getName is not applied here.
		return getBasePath() + name;
	}

	public String getMime() {
		return mime;
	}

	public long getModificationDate() {
		return modificationDate;
	}

	public String getName() {
		// Inserts ".syncconflict" before the last dot, e.g. "/a/report.pdf" becomes
		// "/a/report.syncconflict.pdf". Without any dot it is appended: "/a/README" becomes
		// "/a/README.syncconflict". Only a dot in the file name itself counts, not one in a folder
		// name.
		if (isBackup()) {
			// With no dot, lastIndexOf gives -1, which can never exceed the slash index (0 or more
			// for a name set through setName), so the append branch runs.
			if (name.lastIndexOf('.') > name.lastIndexOf('/')) {
				return name.substring(0, name.lastIndexOf('.')) + Constants.SYNCCONFLICT_EXTENSION + name.substring(name.lastIndexOf('.'),
						name.length());
			}
			return name + Constants.SYNCCONFLICT_EXTENSION;
		}
		return name;
	}

	public long getSize() {
		return size;
	}

	public Type getType() {
		return type;
	}

	public void setMime(final String mime) {
		this.mime = mime;
	}

	public void setModificationDate(final long modificationDate) {
		// Integer division truncates toward zero: 1234567 becomes 1234000, and -1500 becomes
		// -1000.
		this.modificationDate = ((modificationDate / SyncObject.SECONDS_DIVIDER) * SyncObject.SECONDS_DIVIDER);
	}

	public void setName(final String filename) {
		// Accepted names: empty (stored as "/"), "/" itself, and names starting with '/' and not
		// ending with '/'; "a.txt" and "/a/" are rejected, and a null name throws
		// NullPointerException here.
		if (!filename.startsWith("/") && filename.length() > 0) {
			throw new IllegalArgumentException("Illegal name for SyncItem (name='" + filename + "')." + " Name must start with '/'.");
		}

		if (filename.endsWith("/") && filename.length() > 1) {
			throw new IllegalArgumentException("Illegal name for SyncItem (name='" + filename + "')." + " Name can not end with '/'.");
		}

		if (filename.length() > 0) {
			name = filename;
		} else {
			// empty name = base path
			name = "/";
		}
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public void setType(final Type type) {
		this.type = type;
	}

	public String getServerObjectId() {
		return serverObjectId;
	}

	public void setServerObjectId(final String objectId) {
		serverObjectId = objectId;
	}

	public boolean isBackup() {
		return isBackup;
	}

	/**
	 * Only switches the ".syncconflict" naming in getName; the stored name and getInputStream stay
	 * unchanged.
	 */
	public void setBackup(final boolean isBackup) {
		this.isBackup = isBackup;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(final String checkSum) {
		this.checkSum = checkSum;
	}

}
