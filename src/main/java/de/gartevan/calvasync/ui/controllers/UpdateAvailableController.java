/*
 * Controls an update notice dialog: the dialog stage and download URL must be set before either
 * button fires, since both handlers close that stage. The download handler tries the system
 * browser first and then closes the dialog regardless.
 */
package de.gartevan.calvasync.ui.controllers;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.fxml.FXML;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class UpdateAvailableController {

    private Stage dialogStage;
    private String downloadUrl;
    private static final Logger log = Logger.getLogger(UpdateAvailableController.class);

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setDownloadInfo(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @FXML
    private void handleDownloadLink() {
        try {
            // If desktop support or the BROWSE action is missing, the link is skipped silently and
            // the dialog still closes.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(downloadUrl));
            }
        } catch (IOException | URISyntaxException e) {
            log.error("Error opening the link: " + e.getMessage());
        }
        dialogStage.close();
    }

    @FXML
    private void handleRemindMeLater() {
        dialogStage.close();
    }


}
