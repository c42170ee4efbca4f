/*
 * macOS handler that sets the dock icon and the about name of the application menu, and reveals
 * files in Finder by starting the open command. Error report bodies pass through unchanged, and
 * shortcuts are not used.
 */
package de.gartevan.calvasync.util.os;

import com.apple.eawt.Application;

import de.gartevan.calvasync.CalvaSyncApplication;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.Version;

import java.awt.Image;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Handles OS specific settings.
 */
public class OSHandlerMac implements OSHandlerInterface {
   private static final Logger log = Logger.getLogger(OSHandlerMac.class);

   /**
    * Set the app icons for mac os.
    */
   @Override
   public void setDockIconImage() {
      setImage();
      // A new Version is read from the classpath on each call to supply the about text.
      System.setProperty("com.apple.mrj.application.apple.menu.about.name", new Version().getVersionText());
   }

   /** Only called by setDockIconImage() */
   protected void setImage() {
      Image img = new ImageIcon(CalvaSyncApplication.class.getResource(Constants.IMAGE_APPICON_64_PNG)).getImage();
      Application.getApplication().setDockIconImage(img);
   }

   @Override
   public void openFileExplorer(final String filePath) {
      // open -R reveals the file in Finder instead of opening it. The process is started without
      // waiting for it to finish.
      ProcessBuilder pb = new ProcessBuilder("open", "-R", filePath);

      try {
         startProcessBuilder(pb);
      } catch (IOException e) {
         log.warn("Konnte Prozess nicht starten, " + pb.toString(), e);
      }
   }

   /**
    * The only place where the process is started, so a subclass can replace it without touching
    * how the arguments are built.
    */
   protected void startProcessBuilder(final ProcessBuilder pb) throws IOException {
      pb.start();
   }

   @Override
   public String buildErrorLogMessageBody(final String body) {
      return body;
   }

   @Override
   public void createShortcut(final String linkName, final String target, final String iconPath, final String description) {
      // link creation not necessary on Mac
   }

   @Override
   public void deleteShortcut(final String shortcutName) {
      // link deletion not necessary on Mac
   }
}
