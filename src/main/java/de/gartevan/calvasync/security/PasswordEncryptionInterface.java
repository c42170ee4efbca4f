package de.gartevan.calvasync.security;

/**
 * One kind of stored password: brings the key material its password is encrypted with.
 */
public interface PasswordEncryptionInterface {

    byte[] getKeyMaterial();
}
