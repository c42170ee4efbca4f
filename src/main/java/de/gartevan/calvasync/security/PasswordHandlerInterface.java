package de.gartevan.calvasync.security;

/**
 * Encrypts a password for the settings file and decrypts it again. Null and "" pass unchanged.
 */
public interface PasswordHandlerInterface {

    String encryptPassword(String password);

    String decryptPassword(String encryptedPassword);
}
