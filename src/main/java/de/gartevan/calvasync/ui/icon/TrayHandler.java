package de.gartevan.calvasync.ui.icon;

import com.google.inject.Singleton;

import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.util.ConnectionStatus;
import de.gartevan.calvasync.util.Version;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

@Singleton
public class TrayHandler {

  private static final Logger log = Logger.getLogger(TrayHandler.class);

  private static final String CALVASYNCAPP_TOOLTIP_UPDATED = "calvasyncapp.tooltip.updated";

  private static final String CALVASYNCAPP_TOOLTIP_MAINTENANCE = "calvasyncapp.tooltip.maintenance";
  private static final String CALVASYNCAPP_TOOLTIP_OFFLINE = "calvasyncapp.tooltip.offline";
  private static final String CALVASYNCAPP_TOOLTIP_FAILED = "calvasyncapp.tooltip.failed";

  private TrayIcon trayIcon;
  private Image imgNeutral;
  private Image imgBrowse;
  private Image imgUpload;
  private Image imgDownload;
  private Image imgMaintenance;
  private ConnectionStatus connectionStatus;
  private final Version version = new Version();

  /**
   * Update tray icon.
   *
   * @param action the action
   */
  private void updateTrayIcon(final Action action) {
    // Comparing by equals works because every icon is one of the image fields loaded in
    // addAppToTray.
    final Image currentImage = trayIcon.getImage();

    /*
     * do not override upload/download icons while working on those, so
     * user can see the status.
     */
    if ((currentImage.equals(imgUpload) || currentImage.equals(imgDownload))
        && action.getName().equals(Action.BROWSE)) {
      return;
    }
    setActionTrayIcon(action);
  }

  private BufferedImage getBufferedImage(final String name) throws IOException {
    // The file name is chosen per operating system by the OS handler.
    // Read from the resource URL, so ImageIO closes the stream it opens.
    return ImageIO.read(TrayHandler.class.getResource(getIconFilename(name)));
  }

  private String getIconFilename(final String name) {
    return OSInfo.getOSHandler().getIconFilename(name);
  }

  /**
   * Set action tray icon.
   *
   * @param action the action
   */
  private void setActionTrayIcon(final Action action) {
    // Priority order: a connection that is not live beats any action, then an idle or finished
    // action shows neutral, then the running action. A null status counts as not live and gets the
    // offline tooltip.
    if (!isConnectionLive()) {
      trayIcon.setImage(imgMaintenance);
      if (connectionStatus == ConnectionStatus.MAINTENANCE) {
        trayIcon.setToolTip(version.getVersionText() + "\n"
                + Labels.getLabel(CALVASYNCAPP_TOOLTIP_MAINTENANCE));
      } else if (connectionStatus == ConnectionStatus.FAILED) {
        trayIcon.setToolTip(version.getVersionText() + "\n"
                + Labels.getLabel(CALVASYNCAPP_TOOLTIP_FAILED));
      } else {
        trayIcon.setToolTip(version.getVersionText() + "\n"
                + Labels.getLabel(CALVASYNCAPP_TOOLTIP_OFFLINE));
      }
    } else if ((action == null) || (action.getEndDate() != null)) {
      trayIcon.setImage(imgNeutral);
      trayIcon.setToolTip(
          version.getVersionText() + "\n" + Labels.getLabel(CALVASYNCAPP_TOOLTIP_UPDATED));
    } else {
      trayIcon.setImage(getActionTrayIcon(action));
      // Example tooltip: version text, newline, upload label, ": 42 ..." for object id 42.
      trayIcon.setToolTip(version.getVersionText() + "\n" + getActionTrayTooltipText(action) + ": "
          + action.getObjectId() + " ...");
    }
  }

  private Image getActionTrayIcon(final Action action) {
    // Any name other than the three known ones falls back to the neutral icon.
    switch (action.getName()) {
      case Action.BROWSE:
        return imgBrowse;
      case Action.UPLOAD:
        return imgUpload;
      case Action.DOWNLOAD:
        return imgDownload;
      default:
        return imgNeutral;
    }
  }

  private String getActionTrayTooltipText(final Action action) {
    switch (action.getName()) {
      case Action.BROWSE:
        return Labels.getLabel("calvasyncapp.tooltip.searching");
      case Action.UPLOAD:
        return Labels.getLabel("calvasyncapp.tooltip.upload");
      case Action.DOWNLOAD:
        return Labels.getLabel("calvasyncapp.tooltip.download");
      default:
        return Labels.getLabel(CALVASYNCAPP_TOOLTIP_UPDATED);
    }
  }

  /**
   * Add program to status tray. Only if the SystemTray is detected correctly. Otherwise this
   * program will be exited.
   *
   * @param clickListener   Defines the method behind a mouse click as ActionListener.
   * @param actionController Defines the dispatcher for action submission and information broadcasting.
   */
  public void addAppToTray(final MouseAdapter clickListener,
      final ActionController actionController) {
    try {
      // The result is discarded; the call only forces the AWT toolkit to start before the tray is
      // queried.
      Toolkit.getDefaultToolkit();
      if (!SystemTray.isSupported()) {
        log.info("No system tray support, application exiting.");
        Platform.exit();
        return;
      }

      final SystemTray tray = SystemTray.getSystemTray();
      // Images
      imgNeutral = getBufferedImage("calva-logo");
      imgBrowse = getBufferedImage("calva-logo_browsing");
      imgUpload = getBufferedImage("calva-logo_upload");
      imgDownload = getBufferedImage("calva-logo_download");
      imgMaintenance = getBufferedImage("calva-logo_maintenance");

      // create a trayIcon
      trayIcon = new TrayIcon(imgNeutral, new Version().getVersionText());
      // Scales the logo to whatever slot size the tray provides.
      trayIcon.setImageAutoSize(true);

      // Add user interaction
      trayIcon.addMouseListener(clickListener);

      // add it to the system tray
      tray.add(trayIcon);
    } catch (final Exception e) {
      log.error(
          "SystemTray could not be initialized correctly. BFMSync will shut down.",
          e);
      Dialogs.showErrorSynchron(Labels.getLabel("calvasyncapp.error.could.not.initialize.systemtray"), e);
      Platform.exit(); // Can be aborted, no connection to the SystemTray!
    }

    // Listen to action start
    actionController.addListener(action ->
            // the platform runlater gives the right to interact with the ui.
            Platform.runLater(() -> {
              // submit the new icon
              updateTrayIcon(action);
            })
    );
  }

  /**
   * Remove the app from tray.
   */
  public void removeAppFromTray() {
    Toolkit.getDefaultToolkit();
    if (!SystemTray.isSupported()) {
      log.info("No system tray support, application exiting.");
      Platform.exit();
      return;
    }

    final SystemTray tray = SystemTray.getSystemTray();
    tray.remove(trayIcon);
  }

  /**
   * Show a tray notification with the given title and text.
   *
   * @param title text to be used as title on the notification.
   * @param text  text to use as the notification content.
   */
  public void showInfo(final String title, final String text) {
    // Requires a successful addAppToTray; before that trayIcon is null.
    trayIcon.displayMessage(title, text, TrayIcon.MessageType.INFO);
  }

  private boolean isConnectionLive() {
    return (connectionStatus == ConnectionStatus.LIVE);
  }

  /**
   * Sets the servers connection status and, once the tray icon exists, updates it accordingly.
   *
   * @param newStatus the newStatus
   */
  public void setConnectionStatus(final ConnectionStatus newStatus) {
    // A status can arrive before the tray exists; it is stored and takes effect on the next action
    // event.
    connectionStatus = newStatus;
    if (trayIcon != null) {
      // Passing null shows the status icon or neutral, dropping any running action from the
      // display until the next event.
      setActionTrayIcon(null);
    }
  }
}
