/*
 * Creates and deletes .lnk shortcut files under the user's Links folder, building each through the
 * WshShell COM wrapper; creation brackets its COM calls with initialise and uninitialise.
 */
package de.gartevan.calvasync.util.os.windows;

import com.sun.jna.platform.win32.Ole32;

import java.io.File;

import org.apache.log4j.Logger;

public class WindowsShortcutHandler
{
   private static final Logger log = Logger.getLogger(WindowsShortcutHandler.class);

   public void createShortcut(String linkName, String target, String iconPath, String description)
   {
      Ole32.INSTANCE.CoInitializeEx(null, 0);

      // The replacement needs four backslashes because string and regex escaping each halve them,
      // so C:/a/b becomes C:\a\b.
      String targetWithBackslashes = target.replaceAll("/", "\\\\");

      ensureTargetExists(targetWithBackslashes);

      try
      {
         WshShell shell = new WshShell();
         WshShell.WshShortcut link = shell.createShortcut(System.getProperty("user.home") + "/Links/" + linkName + ".lnk");

         link.setIconLocation(iconPath);
         link.setDescription(description);

         link.setTargetPath(targetWithBackslashes);
         link.save();
      }
      finally
      {
         // This runs even if a COM call throws, pairing with the CoInitializeEx call at the start.
         Ole32.INSTANCE.CoUninitialize();
      }
   }

   /**
    * Creates missing targets as directories, including any parent directories.
    */
   private void ensureTargetExists(String targetWithBackslashes)
   {
      File targetFile = new File(targetWithBackslashes);
      if (!targetFile.exists())
      {
         targetFile.mkdirs();
      }
   }

   public void deleteShortcut(String linkName)
   {
      File file = new File(System.getProperty("user.home") + "/Links/" + linkName + ".lnk");
      if (file.exists())
      {
         if (!file.delete())
         {
            log.error("Unable to delete link " + file.getPath());
         }
      }
   }
}
