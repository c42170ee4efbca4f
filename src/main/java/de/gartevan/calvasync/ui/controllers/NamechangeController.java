/*
 * Backs a small JavaFX notice window with a link that opens a labeled URL in the browser, a
 * support link that opens a mail client, and a close button. In a German default locale the
 * support link and the text after it are hidden. Both links run their desktop call through the OS
 * handler's runDesktopAction; failures are logged and reported in an asynchronous exception
 * dialog.
 */
package de.gartevan.calvasync.ui.controllers;

import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class NamechangeController {
    private static final Logger log = Logger.getLogger(NamechangeController.class);

    @FXML
    private Button closeBtn;

    @FXML
    private Text afterLink;

    @FXML
    private Hyperlink mailtoLink;

    @FXML
    private Text afterMailDot;

    /**
     * Bringing the stage to front and focusing it come before showAndWait, which blocks the caller
     * until the window is closed.
     */
    public void start(Stage stage) {
        stage.toFront();
        stage.requestFocus();
        stage.showAndWait();
    }

    @FXML
    public void initialize() {
        // Locale.equals compares language, country and variant, so only exactly "de" or "de_DE"
        // hide the elements; de_AT or de_CH still show the mail link.
        boolean hideElements = Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY);
        mailtoLink.setVisible(!hideElements);
        afterMailDot.setVisible(!hideElements);
    }

    @FXML
    private void goToNamechangePost(final ActionEvent event) {
        final String url = Labels.getLabel("namechangecontroller.url");

        // When the desktop API is unsupported, nothing opens and no error is shown.
        OSInfo.getOSHandler().runDesktopAction(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(url));
                }
            } catch (final Exception e) {
                log.error("FAQ Link (" + url + ") could not be opened!", e);
                Dialogs.showExceptionAsynchron(Labels.getLabel("namechangecontroller.url.error") + " " + url, e);
            }
        });
    }

    @FXML
    private void mailtoSupport(ActionEvent event) {
        OSInfo.getOSHandler().runDesktopAction(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    // A label value with characters not allowed in a URI makes the URI constructor
                    // throw, which is caught below.
                    Desktop.getDesktop().mail(new URI("mailto:" + Labels.getLabel("namechangecontroller.support.mail")));
                }
            } catch (final Exception e) {
                log.warn("Email could not be sent.", e);
                Dialogs.showExceptionAsynchron(Labels.getLabel("namechangecontroller.support.error"), e);
            }
        });
    }

    /**
     * Closes whichever window owns the close button's scene, so it closes the stage given to
     * start.
     */
    @FXML
    private void invokeClose(ActionEvent event) {
        ((Stage) closeBtn.getScene().getWindow()).close();
    }


}
