package de.gartevan.calvasync.security;

import java.nio.charset.StandardCharsets;

/**
 * Key material of the password for the proxy server.
 */
public class ProxyPasswordEncryption implements PasswordEncryptionInterface {

    @Override
    public byte[] getKeyMaterial() {
        return "calvasync.proxy.password".getBytes(StandardCharsets.UTF_8);
    }
}
