package de.gartevan.calvasync.security;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Encrypts passwords with the Windows data protection API for the current user, with the key
 * material as additional entropy; the text is Base64.
 */
public class WinPasswordHandler implements PasswordHandlerInterface {

    private static final Logger log = Logger.getLogger(WinPasswordHandler.class);

    private final PasswordEncryptionInterface passwordEncryption;

    public WinPasswordHandler(final PasswordEncryptionInterface passwordEncryption) {
        this.passwordEncryption = passwordEncryption;
    }

    @Override
    public String encryptPassword(final String password) {
        if (StringUtils.isEmpty(password)) {
            return password;
        }
        final byte[] encrypted = Crypt32Util.cryptProtectData(password.getBytes(StandardCharsets.UTF_8),
            passwordEncryption.getKeyMaterial(), 0, "", null);
        return Base64.getEncoder().encodeToString(encrypted);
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
            final byte[] decrypted = Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(encryptedPassword),
                passwordEncryption.getKeyMaterial(), 0, null);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (final RuntimeException | LinkageError e) {
            log.error("Password could not be decrypted", e);
            return "";
        }
    }
}
