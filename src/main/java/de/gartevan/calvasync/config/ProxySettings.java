package de.gartevan.calvasync.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds the proxy settings.
 */
@XmlRootElement
public class ProxySettings {

    /** Proxy authentication credentials. */
    private ProxyAuthenticationCredentials pAuthCred;

    /** Should the proxy settings autodetected. */
    private boolean pAutodetect;

    /** Should the proxy settings used. */
    private boolean pUseProxy;

    /** The pUrl. */
    private String pUrl;


    /**
     * Checks if is use proxy.
     *
     * @return true, if is use proxy
     */
    public synchronized boolean isUseProxy() {
        // The proxy password is encrypted in the file only when this is true and autodetect is
        // false.
        return pUseProxy;
    }


    /**
     * Sets the use proxy.
     *
     * @param useProxy the new use proxy
     */
    @XmlElement
    public synchronized void setUseProxy(final boolean useProxy) {
        this.pUseProxy = useProxy;
    }


    /**
     * Checks if is autodetect.
     *
     * @return true, if is autodetect
     */
    public synchronized boolean isAutodetect() {
        // With autodetect on, SettingsModel neither encrypts nor decrypts the proxy password.
        return pAutodetect;
    }


    /**
     * Sets the autodetect.
     *
     * @param autodetect the new autodetect
     */
    @XmlElement
    public synchronized void setAutodetect(final boolean autodetect) {
        this.pAutodetect = autodetect;
    }


    /**
     * Gets the pUrl.
     *
     * @return the pUrl
     */
    public synchronized String getUrl() {
        return pUrl;
    }


    /**
     * Sets the pUrl.
     *
     * @param url the new pUrl
     */
    @XmlElement
    public synchronized void setUrl(final String url) {
        this.pUrl = url;
    }


    /**
     * Gets the authentication credentials.
     *
     * @return the authentication credentials
     */
    public synchronized ProxyAuthenticationCredentials getAuthenticationCredentials() {
        // Null until set; the defaults from SettingsModel.createDefaultProxySettings set empty
        // credentials.
        return pAuthCred;
    }


    /**
     * Sets the authentication credentials.
     *
     * @param authenticationCredentials the new authentication credentials
     */
    @XmlElement(name = "authCred")
    public synchronized void setAuthenticationCredentials(final ProxyAuthenticationCredentials authenticationCredentials) {
        // Written to XML as the element "authCred".
        this.pAuthCred = authenticationCredentials;
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getName() + " [pUseProxy=" + this.pUseProxy + ", pAutodetect=" + this.pAutodetect + ", pUrl=" + this.pUrl + ", pAuthCred="
                        + this.pAuthCred + "]";
    }

}
