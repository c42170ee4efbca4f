/*
 * Controller for the about dialog. FXML injects the headline, problem button and version text,
 * initialize fills in the version and gives the problem button a white bug icon, and start shows
 * the stage modally. A link click goes through handleOpenBrowser, which turns the hyperlink text
 * into a target through getLinkAsId. The problem button composes a support mail and then opens the
 * configuration folder. Both handlers pass their desktop calls to the OS handler's
 * runDesktopAction and report any failure in an asynchronous exception dialog.
 */
package de.gartevan.calvasync.ui.controllers;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.icon.IconFont;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.Version;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class AboutController {

    private static final Logger log = Logger.getLogger(AboutController.class);

    private static final int BUG_ICON_FONT_SIZE = 16;

    @FXML
    private Label headline;
    @FXML
    private Button problemBtn;
    @FXML
    private Text version;


    @FXML
    private void handleOpenBrowser(final ActionEvent event) {
        // Fallback target, kept only when the event source is not a Hyperlink; every hyperlink
        // click replaces it with a target built from the link text.
        String remoteURL = "https://www.filemanager.example/";
        final Object control = event.getSource();
        if (control instanceof Hyperlink) {
            final Hyperlink link = (Hyperlink) control;
            remoteURL = "https://" + getLinkAsId(link.getText());
            log.info("remoteURL=" + remoteURL);
        } else {
            log.warn("handleOpenBrowser has been called by a non compatible control: " + control);
        }
        // An effectively final copy, so the lambda below can capture whichever URL was chosen.
        final String url = remoteURL;
        OSInfo.getOSHandler().runDesktopAction(() -> {
            try {
                final URI uri = new URI(url);
                // Without desktop support nothing opens and no error is shown.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(uri);
                }
            } catch (final Exception e) {
                Dialogs.showExceptionAsynchron("URL '" + url + " is invalid.", e);
            }
        });
    }

    @FXML
    public void initialize() {
        version.setText("Version " + new Version().getVersion());

        final Text bugIcon = IconFont.getIconText(IconFont.BUG, BUG_ICON_FONT_SIZE);
        bugIcon.setFill(Paint.valueOf("#ffffff"));
        problemBtn.setGraphic(bugIcon);
        // The first setStyle replaces any inline style and the second appends to it, so both
        // transparent focus colours end up in one style string.
        problemBtn.setStyle("-fx-faint-focus-color: transparent;");
        problemBtn.setStyle(problemBtn.getStyle() + "-fx-focus-color: transparent;");
    }

    /**
     * Compares the visible link text with the download and terms-of-use labels and returns the
     * matching id label; any other text is returned as is.
     */
    private String getLinkAsId(final String link) {
        if (link.equals(Labels.getLabel("about.dialog.download.link"))) {
            return Labels.getLabel("about.dialog.download.link.id");
        }
        if (link.equals(Labels.getLabel("about.dialog.terms.of.use"))) {
            return Labels.getLabel("about.dialog.terms.of.use.id");
        }
        return link;
    }

    @FXML
    private void handleProblem() {
        OSInfo.getOSHandler().runDesktopAction(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    final String body = Labels.getLabel("aboutcontroller.handleproblem.body1");
                    final String updatedBody = OSInfo.getOSHandler().buildErrorLogMessageBody(body);
                    // The subject label and the body returned by buildErrorLogMessageBody are
                    // concatenated into the mailto URI.
                    final URI uri = new URI("mailto:support@filemanager.example?subject=BFMSync%20" + Labels.getLabel("aboutcontroller.handleproblem.subject") + "&body=" + updatedBody);
                    Desktop.getDesktop().mail(uri);
                    // Runs only if mail() did not throw; an exception from either call ends in the
                    // localized error dialog.
                    Desktop.getDesktop().open(new File(Constants.CONFIG_PATH));
                }
            } catch (final Exception e) {
                Dialogs.showExceptionAsynchron(Labels.getLabel("aboutcontroller.error"), e);
            }
        });
    }

    public void start(final Stage stage) {
        stage.toFront();
        stage.requestFocus();
        // The window is brought to the front and focused before showAndWait, which blocks the
        // caller until the dialog is closed.
        stage.showAndWait();
    }
}
