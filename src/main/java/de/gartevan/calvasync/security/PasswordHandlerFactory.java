package de.gartevan.calvasync.security;

import de.gartevan.calvasync.util.os.OSInfo;

/**
 * Gives the password handler of the running operating system.
 */
public final class PasswordHandlerFactory {

    private PasswordHandlerFactory() {
    }

    public static PasswordHandlerInterface createPasswordHandler(final PasswordEncryptionInterface passwordEncryption) {
        return OSInfo.getOSHandler().getPasswordHandler(passwordEncryption);
    }
}
