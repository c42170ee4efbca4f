package de.gartevan.calvasync.config;

import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ConnectionSettings.
 */
@XmlRootElement
public class ConnectionSettings extends Observable {

    /** Default action threshold (days), used when no valid threshold is set. */
    private static final int ACTION_THRESHOLD_DAYS = 7;

    /** The version. */
    private String version;

    /** The list of name patterns which should not be synchronized. */
    private List<String> blacklist;

    /** The list represents the folders which should not be synchronized. */
    private List<String> foldersNotToSyncList;

    /** The list represents the folders which should be synchronized. */
    private List<String> foldersToSyncList;

    /** The id. */
    private String id;

    /** The index base dir. */
    private String indexBaseDir;

    /** The last sync time. */
    private long lastsync = 0;

    /** The local calva endpoint (typically this endpoint will be a FileEndpoint). */
    private Endpoint localEndpoint;

    /** The proxy settings. */
    private ProxySettings proxySettings;

    /** The remote calva endpoint (typically this endpoint will be a CMISEndpoint). */
    private Endpoint remoteEndpoint;

    /** Synchronization interval. */
    private long syncinterval = 0;

    /** Synchronize Files inside Windows hidden folders. */
    private boolean synchronizeHidden;

    /** The action threshold in days. */
    private int actionThreshold;

    /** Indicates whether the migration is finished. */
    private boolean migrationFinished;

    /**
     * Used both to build child prefixes in isChildOf and to recognise the root entry in
     * isRootFolder.
     */
    private static final String FOLDER_SEPARATOR = "/";


    /**
     * Gets the lastsync.
     *
     * @return the lastsync
     */
    @XmlAttribute
    public long getLastsync() {
        return lastsync;
    }


    /**
     * Sets the lastsync.
     *
     * @param lastsync the new lastsync
     */
    public void setLastsync(final long lastsync) {
        this.lastsync = lastsync;
        // Observable only notifies when setChanged ran first. Only lastsync notifies observers;
        // the other setters change state silently.
        setChanged();
        notifyObservers();
    }


    /**
     * Gets the version.
     *
     * @return the version
     */
    @XmlAttribute
    public String getVersion() {
        return version;
    }


    /**
     * Sets the version.
     *
     * @param version the new version
     */
    public void setVersion(final String version) {
        this.version = version;
    }


    /**
     * Gets the id.
     *
     * @return the id
     */
    @XmlAttribute
    public synchronized String getId() {
        return id;
    }


    /**
     * Sets the id.
     *
     * @param id the new id
     */
    public synchronized void setId(final String id) {
        this.id = id;
    }


    /**
     * Gets the syncinterval.
     *
     * @return syncinterval
     */
    @XmlAttribute
    public synchronized long getSyncinterval() {
        return syncinterval;
    }


    /**
     * Sets the syncinterval.
     *
     * @param syncinterval the new syncinterval
     */
    public synchronized void setSyncinterval(final long syncinterval) {
        this.syncinterval = syncinterval;
    }


    /**
     * Gets the Local Endpoint configuration.
     *
     * @return the local Endpoint
     */
    @XmlElement(name = "local")
    public synchronized Endpoint getLocalEndpoint() {
        // Never returns null: a missing endpoint is created here with the file endpoint factory
        // type. isComplete reads the field directly, so after this call the field no longer counts
        // as missing there.
        if (localEndpoint == null) {
            localEndpoint = new Endpoint();
            localEndpoint.setType("de.gartevan.calvasync.logic.endpoints.file.FileEndpointFactory");
        }
        return localEndpoint;
    }


    /**
     * Sets the Local Endpoint configuration.
     *
     * @param localEndpoint the new local Endpoint
     */
    public synchronized void setLocalEndpoint(final Endpoint localEndpoint) {
        this.localEndpoint = localEndpoint;
    }


    /**
     * Gets the remote Endpoint configuration.
     *
     * @return the remote Endpoint
     */
    @XmlElement(name = "remote")
    public synchronized Endpoint getRemoteEndpoint() {
        // Same lazy default as the local endpoint, with the CMIS endpoint factory type.
        if (remoteEndpoint == null) {
            remoteEndpoint = new Endpoint();
            remoteEndpoint.setType("de.gartevan.calvasync.logic.endpoints.cmis.CMISEndpointFactory");
        }
        return remoteEndpoint;
    }


    /**
     * Sets the remote Endpoint configuration.
     *
     * @param remoteEndpoint the new remote Endpoint
     */
    public synchronized void setRemoteEndpoint(final Endpoint remoteEndpoint) {
        this.remoteEndpoint = remoteEndpoint;
    }


    /**
     * Gets the blacklist.
     *
     * @return the blacklist
     */
    @XmlElement(name = "blacklist")
    public List<String> getBlacklist() {
        // Never returns null. The two folder lists below have no such default and may return null.
        if (blacklist == null) {
            blacklist = new ArrayList<>();
        }
        return blacklist;
    }


    /**
     * Sets the blacklist.
     *
     * @param blacklist the new blacklist
     */
    public void setBlacklist(final List<String> blacklist) {
        this.blacklist = blacklist;
    }


    /**
     * Gets the folder not to sync list.
     *
     * @return foldersNotToSyncList
     */
    @XmlElement(name = "foldersNotToSync")
    public List<String> getFoldersNotToSyncList() {
        return foldersNotToSyncList;
    }


    /**
     * Sets the folder not to sync list.
     *
     * @param foldersNotToSyncList the new folders not to sync list
     */
    public void setFoldersNotToSyncList(final List<String> foldersNotToSyncList) {
        this.foldersNotToSyncList = foldersNotToSyncList;
    }


    /**
     * Gets the list of remote folders that should be synchronized.
     *
     * @return list of remote folders that will be synchronized
     */
    @XmlElement(name = "foldersToSync")
    public List<String> getFoldersToSyncList() {
        // May return null; shouldObjectBeSynchronized then selects nothing.
        return foldersToSyncList;
    }


    /**
     * Sets the list of remote folders that should be synchronized.
     *
     * @param foldersToSyncList the new folders to sync list
     */
    public void setFoldersToSyncList(final List<String> foldersToSyncList) {
        this.foldersToSyncList = foldersToSyncList;
    }


    /**
     * Gets the synchronize hidden.
     *
     * @return the synchronize hidden
     */
    @XmlElement(name = "synchronizeWindowsHidden")
    public boolean getSynchronizeHidden() {
        return synchronizeHidden;
    }


    /**
     * Sets the synchronize hidden.
     *
     * @param synchronizeHidden the new synchronize hidden
     */
    public void setSynchronizeHidden(final boolean synchronizeHidden) {
        this.synchronizeHidden = synchronizeHidden;
    }


    /**
     * Gets the Proxy settings for the remote calva endpoint.
     *
     * @return the proxy settings for the remote calva endpoint
     */
    @XmlElement(name = "proxy")
    public synchronized ProxySettings getProxySettings() {
        if (proxySettings == null) {
            proxySettings = new ProxySettings();
        }
        return proxySettings;
    }


    /**
     * Sets the Proxy settings for the remote calva endpoint.
     *
     * @param proxySettings the new proxy settings for the remote calva endpoint
     */
    public synchronized void setProxySettings(final ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Passwords of the endpoints and proxy credentials are masked by their own toString. The
        // value labelled syncfolderList is foldersNotToSyncList.
        return "ConnectionSettings [" + "version=" + version + ", " + "id=" + id + ", " + "lastsync=" + this.lastsync + ", " + "syncinterval=" + this.syncinterval
                        + ",\n    localEndpoint=[" + this.localEndpoint + "],\n    " + "remoteEndpoint=[" + this.remoteEndpoint + "],\n    blacklist="
                        + this.blacklist + ",\n    syncfolderList=" + this.foldersNotToSyncList + "],\n    synchronizeHidden=" + this.synchronizeHidden
                        + ",\n    proxySettings=" + this.proxySettings + "]";
    }


    /**
     * Gets the index base dir.
     *
     * @return the index base dir
     */
    @XmlAttribute
    public String getIndexBaseDir() {
        return indexBaseDir;
    }


    /**
     * Sets the index base dir.
     *
     * @param indexBaseDir the new index base dir
     */
    public void setIndexBaseDir(final String indexBaseDir) {
        this.indexBaseDir = indexBaseDir;
    }


    /*
     * getter and setter for migrationFinished.
     */
    public boolean isMigrationFinished() {
        return migrationFinished;
    }


    /**
     * The attribute mapping sits on the setter; JAXB pairs it with isMigrationFinished as one
     * property.
     */
    @XmlAttribute
    public void setMigrationFinished(final boolean migrationFinished) {
        this.migrationFinished = migrationFinished;
    }


    /**
     * Both endpoints must be set, and remote user, password, repository and directory plus the
     * local directory must be non-empty; null and "" both count as missing. An account that signs
     * in through Azure needs no password. The defaults leave user and password empty, so fresh
     * settings are not complete.
     */
    public boolean isComplete() {
        boolean complete = (localEndpoint != null);
        complete = complete && (remoteEndpoint != null);
        if (complete) {
            complete = !StringUtils.isEmpty(remoteEndpoint.getUser());
            complete = complete && (Boolean.TRUE.equals(remoteEndpoint.getUseAzure())
                    || !StringUtils.isEmpty(remoteEndpoint.getPassword()));
            complete = complete && !StringUtils.isEmpty(remoteEndpoint.getRepository());
            complete = complete && !StringUtils.isEmpty(remoteEndpoint.getDirectory());
            complete = complete && !StringUtils.isEmpty(localEndpoint.getDirectory());
        }
        return complete;
    }


    /**
     * Checks if is object with name should be synchronized.
     *
     * @param syncObject the sync object
     * @return true, if is object with name should be synchronized
     */
    public boolean shouldObjectBeSynchronized(final SyncObject syncObject) {
        // Goes through the getter, so a missing remote endpoint is created here rather than read
        // as null.
        // Lower case, as the home folder path on the server and in the folder lists.
        String username = StringUtils.lowerCase(this.getRemoteEndpoint().getUser());
        // replace the user specific part of the object path
        String itemPath = Helper.replaceMyFiles(username, syncObject.getName());

        // No list means no object is selected, not every object.
        if (this.foldersToSyncList == null) {
            return false;
        }

        // Any matching entry returns true at once, so entry order affects only speed, not the
        // result.
        for (String path : this.foldersToSyncList) {
            // check for exact match
            if (path.equals(itemPath)) {
                return true;
            }

            // check for child folders
            if (this.isChildOf(itemPath, path)) {
                return true;
            }

            // check if the folder is the root folder
            if (this.isRootFolder(path)) {
                return true;
            }

            // check for file objects selected by their folder path
            if (this.isFileSelectedByFilesPath(syncObject, itemPath, path)) {
                return true;
            }
        }

        // object not found
        return false;
    }


    /**
     * Is the name a child of selectedPath?
     *
     * @param name name
     * @param selectedPath selectedPath
     * @return true if name is a child of selectedPath, false otherwise
     */
    private boolean isChildOf(final String name, final String selectedPath) {
        // The appended separator keeps the prefix match on a segment boundary: "/homework" does
        // not start with "/home/".
        return name.startsWith(selectedPath + FOLDER_SEPARATOR);
    }


    /**
     * Is selectedPath the root folder?
     *
     * @param selectedPath selectedPath
     * @return true if selectedPath is the / root folder, false otherwise
     */
    private boolean isRootFolder(final String selectedPath) {
        // Only the exact string "/" counts as root.
        return FOLDER_SEPARATOR.equals(selectedPath);
    }


    /**
     * Is the syncobject is a file selected by its path?
     *
     * @param syncObject the sync object
     * @param name name
     * @param selectedPath selected path
     * @return true if the syncobject is a file selected by its path, false otherwise
     */
    private boolean isFileSelectedByFilesPath(final SyncObject syncObject, final String name, final String selectedPath) {
        // The type check runs first, so getParentPath is only reached for FILE objects.
        return syncObject.getType().equals(SyncObject.Type.FILE) && selectedPath.equals(getParentPath(name) + ":files");
    }


    /**
     * Gets the parent path.
     *
     * @param name the name
     * @return the parent path
     */
    public String getParentPath(final String name) {
        // Cuts at the last '/': "/home/a.txt" gives "/home", "/a" gives "". A name without '/'
        // makes substring throw StringIndexOutOfBoundsException.
        return name.substring(0, name.lastIndexOf('/'));
    }


    /*
     * getter and setter for actionThreshold
     */
    @XmlAttribute
    public int getActionThreshold() {
        // The field stays 0 when the setter never ran, e.g. when the XML has no attribute, so the
        // getter also maps values below 1 to 7 days.
        if (actionThreshold < 1) {
            return ACTION_THRESHOLD_DAYS;
        }
        return actionThreshold;
    }


    public void setActionThreshold(final int actionThreshold) {
        // Values below 1 are stored as 7, so 0 or -3 become 7 and 1 stays 1.
        if (actionThreshold < 1) {
            this.actionThreshold = ACTION_THRESHOLD_DAYS;
        } else {
            this.actionThreshold = actionThreshold;
        }

    }

}
