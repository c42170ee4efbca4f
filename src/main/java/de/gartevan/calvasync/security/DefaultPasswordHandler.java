/*
 * Encrypts and decrypts stored passwords with AES-GCM. encryptPassword draws a new 12-byte IV on
 * every call and stores it in front of the cipher text, and decryptPassword reads it back from
 * there. Both get the key from key(), which hashes the injected key material. A text can therefore
 * be read back only by a handler given the same key material.
 */
package de.gartevan.calvasync.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Encrypts passwords with AES-GCM under a key derived from the key material; the text is the
 * random IV followed by the cipher text, in Base64.
 */
public class DefaultPasswordHandler implements PasswordHandlerInterface {

    private static final Logger log = Logger.getLogger(DefaultPasswordHandler.class);

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private final PasswordEncryptionInterface passwordEncryption;

    public DefaultPasswordHandler(final PasswordEncryptionInterface passwordEncryption) {
        this.passwordEncryption = passwordEncryption;
    }

    @Override
    public String encryptPassword(final String password) {
        if (StringUtils.isEmpty(password)) {
            return password;
        }
        try {
            // A new random IV on each call makes the same password encrypt to a different text
            // every time, and GCM must not reuse an IV under one key.
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            final byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout: for the password "abc" this is 12 IV bytes, 3 cipher bytes and a 16-byte
            // tag, 31 bytes in all, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (final GeneralSecurityException e) {
            // Encryption failures are rethrown unchecked, while decryption failures below fall
            // back to "".
            throw new IllegalStateException("Password could not be encrypted", e);
        }
    }

    /**
     * A text that can not be decrypted gives an empty password, so the settings count as
     * incomplete.
     */
    @Override
    public String decryptPassword(final String encryptedPassword) {
        if (StringUtils.isEmpty(encryptedPassword)) {
            return encryptedPassword;
        }
        try {
            final byte[] data = Base64.getDecoder().decode(encryptedPassword);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is taken from the first 12 bytes. A text with fewer bytes, or text that is
            // not Base64, raises IllegalArgumentException, which the catch turns into "".
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the 128-bit tag, so a changed text or one written under other key
            // material fails here instead of giving a wrong password.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            log.error("Password could not be decrypted", e);
            return "";
        }
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, which makes this an AES-256 key, and the same material always
        // gives the same key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passwordEncryption.getKeyMaterial()), "AES");
    }
}
