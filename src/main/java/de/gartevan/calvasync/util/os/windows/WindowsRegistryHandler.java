/*
 * Looks up where an earlier client was installed, using the current user's registry hive, and
 * returns that path as an Optional.
 */
package de.gartevan.calvasync.util.os.windows;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.util.Optional;

import org.apache.log4j.Logger;

public class WindowsRegistryHandler
{
   private static final Logger log = Logger.getLogger(WindowsRegistryHandler.class);

   public Optional<String> getOldClientLocation()
   {
      try {
         String location = Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, "Software\\doubleSlash\\calvaDrive", "InstallLocation");
         return Optional.ofNullable(location);
      }
      catch (Win32Exception e) {
         log.debug("Cannot read old client path from registry", e);
         return Optional.empty();
      }
   }
}
