/*
 * Reads and writes registry strings through JNA, always under HKEY_CURRENT_USER. The hive named in
 * the key is dropped, not checked.
 */
package de.gartevan.calvasync.util;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Reads and writes string values of the Windows registry under HKEY_CURRENT_USER. A key starts
 * with that hive, e.g. "HKEY_CURRENT_USER\Software\...".
 */
public final class WindowsRegistry {

    private WindowsRegistry() {
    }

    public static String getValue(final String key, final String name) {
        return Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, path(key), name);
    }

    public static void overwriteValue(final String key, final String name, final String value) {
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, path(key), name, value);
    }

    private static String path(final String key) {
        // Off Windows this throws before any native registry call is made.
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new UnsupportedOperationException("The registry exists only on Windows");
        }
        // Example: "HKEY_CURRENT_USER\Software\Tool" gives "Software\Tool"; a key without a
        // backslash gives "".
        return StringUtils.substringAfter(key, "\\");
    }
}
