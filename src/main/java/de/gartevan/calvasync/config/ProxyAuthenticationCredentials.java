package de.gartevan.calvasync.config;

import java.util.Optional;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Proxy authentication credentials.
 */
@XmlRootElement
public class ProxyAuthenticationCredentials {

    /** The proxy password. */
    private Optional<String> pPassword = Optional.empty();

    /** The proxy user. */
    private Optional<String> pUser = Optional.empty();


    /**
     * Gets the user.
     *
     * @return the user
     */
    public String getUser() {
        // Unset gives null here, while an unset password gives "".
        return pUser.orElse(null);
    }


    /**
     * Sets the user.
     *
     * @param user the new user
     */
    @XmlElement
    public void setUser(final String user) {
        // A null argument is stored as an empty Optional, so the field itself is never null.
        this.pUser = Optional.ofNullable(user);
    }


    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
        // An unset password yields "", so the isNotEmpty checks in SettingsModel skip encryption
        // and decryption.
        return pPassword.orElse("");
    }


    /**
     * Sets the password.
     *
     * @param password the new password
     */
    @XmlElement
    public void setPassword(final String password) {
        this.pPassword = Optional.ofNullable(password);
    }


    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // the password is masked so that it does not end up in logs
        return getClass().getName() + " [pUser=" + this.pUser + ", pPassword=" + this.pPassword.map(password -> "****") + "]";
    }

}
