/*
 * Contract for operating-system specific behaviour, obtained through OSInfo. Implementations must
 * supply the dock icon, file explorer, error report body and shortcut handling. The defaults cover
 * the rest: a plain password handler, synchronous desktop actions, no path length limit, no old
 * install location and no link replacement.
 */
package de.gartevan.calvasync.util.os;

import de.gartevan.calvasync.security.DefaultPasswordHandler;
import de.gartevan.calvasync.security.PasswordEncryptionInterface;
import de.gartevan.calvasync.security.PasswordHandlerInterface;

import java.util.Optional;

public interface OSHandlerInterface {

   void setDockIconImage();

   default PasswordHandlerInterface getPasswordHandler(final PasswordEncryptionInterface passwordEncryption) {
      return new DefaultPasswordHandler(passwordEncryption);
   }

   void openFileExplorer(String filePath);

   /**
    * Runs a java.awt.Desktop call (open, browse, mail) that handles its own errors.
    */
   default void runDesktopAction(final Runnable action) {
      // The default runs the action on the calling thread and returns only after it has finished.
      action.run();
   }

   default String getIconFilename(final String name) {
      // For example, the name tray gives /image/tray.png.
      StringBuilder filename = new StringBuilder("/image/");
      filename.append(name);
      filename.append(".png");

      return filename.toString();
   }

   String buildErrorLogMessageBody(String body);

   void createShortcut(String linkName, String target, String iconPath, String description);

   void deleteShortcut(String shortcutName);

   default boolean isPathLengthAllowed(final String path) {
      return true;
   }

   default Optional<String> getOldClientInstallLocation() {
      return Optional.empty();
   }

   default void replaceDesktopLink(final String oldName, final String newName) {
      // do nothing as default
   }

   default void replaceStartMenuLink(final String oldName, final String newName) {
      // do nothing as default
   }

}
