package de.gartevan.calvasync.security;

import java.nio.charset.StandardCharsets;

/**
 * Key material of the password for the remote server.
 */
public class CalvaSyncPasswordEncryption implements PasswordEncryptionInterface {

    @Override
    public byte[] getKeyMaterial() {
        return "calvasync.remote.password".getBytes(StandardCharsets.UTF_8);
    }
}
