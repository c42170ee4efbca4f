package de.gartevan.calvasync.util;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Reads and writes string values of the Windows registry. A key starts with its hive, e.g.
 * "HKEY_CURRENT_USER\Software\...".
 */
public final class WindowsRegistry {

    private WindowsRegistry() {
    }

    public static String getValue(final String key, final String name) {
        return Advapi32Util.registryGetStringValue(hive(key), path(key), name);
    }

    public static void overwriteValue(final String key, final String name, final String value) {
        Advapi32Util.registrySetStringValue(hive(key), path(key), name, value);
    }

    private static WinReg.HKEY hive(final String key) {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new UnsupportedOperationException("The registry exists only on Windows");
        }
        switch (StringUtils.substringBefore(key, "\\")) {
            case "HKEY_CURRENT_USER":
                return WinReg.HKEY_CURRENT_USER;
            case "HKEY_LOCAL_MACHINE":
                return WinReg.HKEY_LOCAL_MACHINE;
            case "HKEY_CLASSES_ROOT":
                return WinReg.HKEY_CLASSES_ROOT;
            case "HKEY_USERS":
                return WinReg.HKEY_USERS;
            default:
                throw new IllegalArgumentException("Unknown registry hive in " + key);
        }
    }

    private static String path(final String key) {
        return StringUtils.substringAfter(key, "\\");
    }
}
