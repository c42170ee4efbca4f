/*
 * Linux handler that opens files through java.awt.Desktop on a separate daemon thread and builds
 * the error report body with the log file paths. Dock icons and shortcuts are not used here.
 */
package de.gartevan.calvasync.util.os;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.util.Constants;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class OSHandlerLinux implements OSHandlerInterface {
   private static final Logger log = Logger.getLogger(OSHandlerLinux.class);

   @Override
   public void setDockIconImage() {
      // not necessary
   }

   @Override
   public void openFileExplorer(final String filePath) {
      // Without desktop support the call does nothing, not even logging.
      if (Desktop.isDesktopSupported()) {
         Desktop desktop = Desktop.getDesktop();
         runDesktopAction(() -> {
            try {
               desktop.open(new File(filePath));
            } catch (IOException e) {
               log.error("Unable to open file " + filePath, e);
            }
         });
      }
   }

   /**
    * A Desktop call made on the JavaFX thread never returns on Linux, so it runs on a thread of its
    * own.
    */
   @Override
   public void runDesktopAction(final Runnable action) {
      final Thread thread = new Thread(action, "desktop-action");
      // As a daemon, the thread does not keep the JVM alive, and the caller returns before the
      // action has run.
      thread.setDaemon(true);
      thread.start();
   }

   @Override
   public String buildErrorLogMessageBody(final String body) {
      String updatedBody = body;
      updatedBody += Labels.getLabel("aboutcontroller.handleproblem.body2");
      updatedBody += Labels.getLabel("aboutcontroller.handleproblem.body3");
      // %0A is a URL-encoded line break that separates the two log paths in the message body.
      updatedBody += Constants.CONFIG_PATH + File.separator + "bfmsync-error.log%0A";
      updatedBody += Constants.CONFIG_PATH + File.separator + "bfmsync.log";
      // Backslashes coming from the body or labels are URL-encoded as %5C. The Linux separator is
      // a slash and stays unchanged.
      updatedBody = updatedBody.replace("\\", "%5C");
      return updatedBody;
   }

   @Override
   public void createShortcut(final String linkName, final String target, final String iconPath, final String description) {
      // link creation not necessary on Linux
   }

   @Override
   public void deleteShortcut(final String shortcutName) {
      // link deletion not necessary on Linux
   }

}
