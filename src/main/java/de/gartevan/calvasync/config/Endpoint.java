package de.gartevan.calvasync.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class Endpoint.
 */
@XmlRootElement
public class Endpoint {

    /** The directory. */
    private String pDirectory;

    /** The password. */
    private String pPassword;

    /** The repository. */
    private String pRepository;

    /** The subdirectory. */
    private String pSubdirectory;

    /** The type. */
    private String pType;

    /** The user. */
    private String pUser;

    /** The authority for Azure. */
    private String pAuthority;

    /** The client-id for Azure. */
    private String pClientId;

    /** The info whether Azure should be used **/
    private Boolean pUseAzure;

    /**
     * Gets the type.
     *
     * @return type
     */
    public synchronized String getType() {
        // Holds the fully qualified name of an endpoint factory class, as set by the defaults in
        // ConnectionSettings and SettingsModel.
        return this.pType;
    }


    /**
     * Sets the type.
     *
     * @param type the new type
     */
    @XmlElement
    public synchronized void setType(final String type) {
        // The XML mapping is declared on the setters; each getter and setter pair forms one
        // element.
        this.pType = type;
    }


    /**
     * Gets the directory.
     *
     * @return directory
     */
    public synchronized String getDirectory() {
        // For the remote default this is a service URL, for the local default a folder path;
        // isComplete requires both to be non-empty.
        return this.pDirectory;
    }


    /**
     * Sets the directory.
     *
     * @param directory the new directory
     */
    @XmlElement
    public synchronized void setDirectory(final String directory) {
        this.pDirectory = directory;
    }


    /**
     * Gets the repository.
     *
     * @return the repository
     */
    public synchronized String getRepository() {
        return this.pRepository;
    }


    /**
     * Sets the repository.
     *
     * @param repository the new repository
     */
    @XmlElement
    public synchronized void setRepository(final String repository) {
        this.pRepository = repository;
    }


    /**
     * Gets the user.
     *
     * @return the user
     */
    public synchronized String getUser() {
        return this.pUser;
    }


    /**
     * Sets the user.
     *
     * @param user the new user
     */
    @XmlElement
    public synchronized void setUser(final String user) {
        this.pUser = user;
    }


    /**
     * Get pUseAzure
     * 
     * @return pUseAzure Information whether Azure should be used for CMIS authentication
     */
    public synchronized Boolean getUseAzure() {
        // Boxed, so null when the XML has no such element and no setter ran; the default remote
        // endpoint sets false.
        return this.pUseAzure;
    }


    /**
     * Get pAuthority
     * 
     * @return pAuthority Authority used for Azure authentication
     */
    public synchronized String getAuthority() {
        return this.pAuthority;
    }


    /**
     * Get pClientId
     * 
     * @return pClientId Client-id used for Azure authentication
     */
    public synchronized String getClientId() {
        return this.pClientId;
    }


    /**
     * Set pUseAzure
     * 
     * @param azure
     *            Information whether Azure should be used for CMIS authentication
     */
    @XmlElement
    public synchronized void setUseAzure(final Boolean azure) {
        this.pUseAzure = azure;
    }


    /**
     * Set pAuthority
     * 
     * @param authority
     *            Authority used for Azure authentication
     */
    @XmlElement
    public synchronized void setAuthority(final String authority) {
        this.pAuthority = authority;
    }


    /**
     * Set pClientId
     * 
     * @param clientId
     *            Client ID used for Azure authentication
     */
    @XmlElement
    public synchronized void setClientId(final String clientId) {
        this.pClientId = clientId;
    }


    /**
     * Gets the password.
     *
     * @return the password
     */
    public synchronized String getPassword() {
        // After SettingsModel.readFromStream this is the decrypted value; only the written file
        // holds the encrypted form.
        return this.pPassword;
    }


    /**
     * Sets the password.
     *
     * @param password the new password
     */
    @XmlElement
    public synchronized void setPassword(final String password) {
        // SettingsModel uses this setter both to replace the loaded encrypted value and to put the
        // encrypted value on the copy it writes.
        this.pPassword = password;
    }


    /**
     * Gets the subdirectory.
     *
     * @return the subdirectory
     */
    public synchronized String getSubdirectory() {
        return this.pSubdirectory;
    }


    /**
     * Sets the subdirectory.
     *
     * @param subdirectory the new subdirectory
     */
    @XmlElement
    public synchronized void setSubdirectory(final String subdirectory) {
        this.pSubdirectory = subdirectory;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // the password is masked so that it does not end up in logs
        return "Endpoint [" + "pType=" + this.pType + ", " + "pDirectory=" + this.pDirectory + ", " + "pRepository=" + this.pRepository + ", " + "pUser="
                        + this.pUser + ", " + "pPassword=" + (this.pPassword == null ? null : "****") + ", " + "pSubdirectory=" + this.pSubdirectory + ", " + "pUseAzure=" + this.pUseAzure
                        + ", " + "pAuthority=" + this.pAuthority + ", " + "pClientId=" + this.pClientId + "]";
    }

}
