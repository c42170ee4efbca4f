/*
 * Windows handler that reveals files in Explorer, stores passwords through WinPasswordHandler and
 * uses helper classes for shortcuts and for the old install location. It also renames old desktop
 * and Start Menu links. It checks local path length against the sync directory taken from the
 * injected SettingsModel, and OSInfo obtains it from the dependency injector.
 */
package de.gartevan.calvasync.util.os;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.security.PasswordEncryptionInterface;
import de.gartevan.calvasync.security.PasswordHandlerInterface;
import de.gartevan.calvasync.security.WinPasswordHandler;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.os.windows.WindowsRegistryHandler;
import de.gartevan.calvasync.util.os.windows.WindowsShortcutHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import javax.inject.Inject;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

public class OSHandlerWindows implements OSHandlerInterface {
   private static final Logger log = Logger.getLogger(OSHandlerWindows.class);
   /**
    * Upper bound on the combined length of the local directory and the relative path, checked by
    * isPathLengthAllowed.
    */
   private static final int PATH_MAX_LENGTH = 248;

   private final SettingsModel settingsModel;

   @Inject
   public OSHandlerWindows(final SettingsModel settingsModel) {
      this.settingsModel = settingsModel;
   }

   @Override
   public void setDockIconImage() {
      // no dock icon
   }

   @Override
   public PasswordHandlerInterface getPasswordHandler(final PasswordEncryptionInterface passwordEncryption) {
      return new WinPasswordHandler(passwordEncryption);
   }

   @Override
   public void openFileExplorer(final String filePath) {
      // Forward slashes become backslashes, so C:/data/a.txt is passed as C:\data\a.txt.
      String replacedFilePath = filePath.replace("/", "\\");
      // The /select, switch makes Explorer open the containing folder with the file selected.
      // Switch and path are passed as separate arguments.
      ProcessBuilder pb = new ProcessBuilder("explorer", "/select,", replacedFilePath);

      try {
         startProcessBuilder(pb);
      } catch (IOException e) {
         log.warn("Konnte Prozess nicht starten, " + pb.toString(), e);
      }
   }

   protected void startProcessBuilder(final ProcessBuilder pb) throws IOException {
      pb.start();
   }

   @Override
   public String getIconFilename(final String name) {
      // Windows icons carry a _win suffix, so tray gives /image/tray_win.png.
      StringBuilder filename = new StringBuilder("/image/");
      filename.append(name);
      filename.append("_win");
      filename.append(".png");

      return filename.toString();
   }

   @Override
   public String buildErrorLogMessageBody(final String body) {
      String updatedBody = body;
      updatedBody += Labels.getLabel("aboutcontroller.handleproblem.body2");
      updatedBody += Labels.getLabel("aboutcontroller.handleproblem.body3");
      updatedBody += Constants.CONFIG_PATH + File.separator + "bfmsync-error.log%0A";
      updatedBody += Constants.CONFIG_PATH + File.separator + "bfmsync.log";
      // This builds the same body as on Linux, but here the Windows separator before each log file
      // name is a backslash, so it is encoded as %5C.
      updatedBody = updatedBody.replace("\\", "%5C");
      return updatedBody;
   }

   @Override
   public void createShortcut(final String linkName, final String target, final String iconPath, final String description) {
      // A new helper is created for every call, so no state is kept between shortcut operations.
      new WindowsShortcutHandler().createShortcut(linkName, target, iconPath, description);
   }

   @Override
   public void deleteShortcut(final String shortcutName) {
      new WindowsShortcutHandler().deleteShortcut(shortcutName);
   }

   @Override
   public boolean isPathLengthAllowed(final String path) {
      ConnectionSettings connectionSettings = settingsModel.getConnectionSettings();
      Endpoint endpoint = connectionSettings.getLocalEndpoint();
      String directory = endpoint.getDirectory();
      // Directory and path are joined without a separator. A 200-character directory plus a
      // 48-character path gives 248 and is allowed, while a 49-character path gives 249 and is
      // rejected.
      return (directory + path).length() <= PATH_MAX_LENGTH;
   }

   @Override
   public Optional<String> getOldClientInstallLocation() {
      return new WindowsRegistryHandler().getOldClientLocation();
   }

   @Override
   public void replaceDesktopLink(final String oldName, final String newName) {
      FileSystemView view = FileSystemView.getFileSystemView();
      // The home directory reported by the file system view is used as the folder that holds the
      // desktop link.
      File desktopDirectory = view.getHomeDirectory();

      File oldLink = new File(desktopDirectory, oldName);
      try {
         if (oldLink.exists()) {
            File newLink = new File(desktopDirectory, newName);
            // If the rename fails, the old link is deleted so it does not linger, and this call
            // then leaves no link under the new name.
            if (!oldLink.renameTo(newLink)) {
               Files.deleteIfExists(oldLink.toPath());
            }
         }
      } catch (IOException e) {
         log.error("Link '" + oldName + "' on desktop could neither be renamed nor deleted.", e);
      }
   }

   @Override
   public void replaceStartMenuLink(final String oldName, final String newName) {
      File parentDirectory =
            Paths.get(System.getenv("APPDATA"), "Microsoft", "Windows", "Start Menu", "Programs", "calvaSync").toFile();

      File oldLink = new File(parentDirectory, oldName);
      try {
         if (oldLink.exists()) {
            File newLink = new File(parentDirectory, newName);
            // Same rename-or-delete rule as for the desktop link. If the old link is missing,
            // nothing is touched.
            if (!oldLink.renameTo(newLink)) {
               Files.deleteIfExists(oldLink.toPath());
            }
         }
      } catch (IOException e) {
         log.error("Link '" + oldName + "' in Start Menu could neither be renamed nor deleted.", e);
      }
   }

}
