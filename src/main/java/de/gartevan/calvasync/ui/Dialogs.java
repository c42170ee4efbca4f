/*
 * Static helpers build and show the application's JavaFX alerts and stages. Every alert comes from
 * createAlert, which adds the shared alert stylesheet and the window icons. Each show method then
 * sets the title, header, size and content, and either blocks with showAndWait or returns at once
 * with show. showExceptionAsynchron and showError queue their work with Platform.runLater, so they
 * can be called from any thread; the other dialog methods call JavaFX directly and must run on the
 * FX application thread. createLoader and initStage prepare FXML views and windows, and initStage
 * can keep a StageManager informed of which dialog windows are open.
 */
package de.gartevan.calvasync.ui;

import de.gartevan.calvasync.di.DependencyInjector;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.icon.IconFont;
import de.gartevan.calvasync.util.Constants;
import de.gartevan.calvasync.util.ResourceBundleUtil;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.Border;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;

public final class Dialogs {
    private static final Logger log = Logger.getLogger(Dialogs.class);
    /**
     * Sizes in pixels: the ERROR_WINDOW pair sizes the stack-trace alert, the EXPANDABLE pair is
     * the minimum size of its expanded detail area, and the ERROR_ALERT pair sizes the plain alert
     * from showError.
     */
    private static final double ERROR_WINDOW_WIDTH = 640;
    private static final double ERROR_WINDOW_HEIGHT = 240;
    private static final double EXPANDABLE_ERROR_WINDOW_HEIGHT = 480;
    private static final double EXPANDABLE_ERROR_WINDOW_WIDTH = 1024;
    /**
     * Title used by every alert built in this class.
     */
    private static final String APPTITLE_CALVASYNC = "doubleSlash Business Filemanager";
    private static final double ERROR_ALERT_WIDTH = 480;
    private static final double ERROR_ALERT_HEIGHT = 200;
    private static final double INFO_SYNCHRON_WINDOW_HEIGHT = 200;
    private static final double LINKING_INFO_WINDOW_HEIGHT = 200;
    private static final double LINKING_INFO_WINDOW_WIDTH = 300;
    private static final int INFO_ICON_FONT_SIZE = 20;

    private Dialogs() {
    }

    /**
     * Opening the file manager and selecting the file is left entirely to the operating-system
     * handler returned by OSInfo.
     */
    public static void openFileExplorerWithSelectedFile(final String fileToSelect) {
        OSInfo.getOSHandler().openFileExplorer(fileToSelect);
    }

    /**
     * Queues showErrorSynchron on the FX application thread, so worker threads can report
     * exceptions; the call returns before the dialog appears, and nothing waits for the user to
     * close it.
     */
    public static void showExceptionAsynchron(final String message, final Exception exception) {
        Platform.runLater(() -> showErrorSynchron(message, exception));
    }

    /**
     * Will log the exception and display a messagebox for the user including the message.
     */
    public static void showErrorSynchron(final String message, final Exception exception) {
        // Logging comes first, so the exception is recorded even if building or showing the alert
        // fails.
        log.error("Exception:", exception);

        Alert alert = createAlert(Alert.AlertType.ERROR);

        alert.setTitle(APPTITLE_CALVASYNC);

        alert.setContentText(message);
        alert.setHeaderText(Labels.getLabel("calvasyncapp.error.problem.occured"));
        alert.setWidth(ERROR_WINDOW_WIDTH);
        alert.setHeight(ERROR_WINDOW_HEIGHT);
        // The pane's preferred size is set alongside the window size, so both ask for 640 by 240.
        alert.getDialogPane().setPrefSize(ERROR_WINDOW_WIDTH, ERROR_WINDOW_HEIGHT);
        // The full trace goes into the expandable section, which stays hidden until the user opens
        // the details, so the visible message stays short.
        String exceptionText = getStackTraceAsString(exception);

        Label label = new Label(Labels.getLabel("calvasyncapp.stacktrace.for.developers"));

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded maximum sizes plus ALWAYS grow let the text area take all the space its grid
        // cell offers when the dialog is enlarged.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);
        // A minimum of 1024 by 480 makes the expanded details larger than the collapsed 640 by 240
        // alert.
        expContent.setMinHeight(EXPANDABLE_ERROR_WINDOW_HEIGHT);
        expContent.setMinWidth(EXPANDABLE_ERROR_WINDOW_WIDTH);
        // Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);

        // Blocks until the user closes the alert, so this must run on the FX application thread,
        // as it does when queued by showExceptionAsynchron.
        alert.showAndWait();
    }

    /**
     * Builds the throwable's toString line, followed by one tab-indented "at" line per stack
     * frame; causes and suppressed exceptions are not included.
     */
    private static String getStackTraceAsString(final Throwable throwable) {
        StringBuilder trace = new StringBuilder(throwable.toString()).append("\n");
        for (StackTraceElement element : throwable.getStackTrace()) {
            trace.append("\t at ").append(element.toString()).append("\n");
        }
        return trace.toString();
    }

    /**
     * Returns true only when the user picks Yes; No, or closing the window, which gives an empty
     * result or the cancel button, returns false.
     */
    public static boolean showConfirmationYesNo(final String question) {

        Alert alert = createAlert(Alert.AlertType.CONFIRMATION);

        alert.setTitle(APPTITLE_CALVASYNC);
        alert.setHeaderText(question);

        ButtonType buttonTypeYes = new ButtonType(Labels.getLabel("dialogs.buttontype.yes"),
                ButtonBar.ButtonData.OK_DONE);
        ButtonType buttonTypeNo = new ButtonType(Labels.getLabel("dialogs.buttontype.no"),
                ButtonBar.ButtonData.CANCEL_CLOSE);

        // setAll replaces the default OK and Cancel buttons with the two localized ones.
        alert.getButtonTypes().setAll(buttonTypeYes, buttonTypeNo);

        Optional<ButtonType> result = alert.showAndWait();

        // The result is compared with the same ButtonType instance created above.
        return result.isPresent() && result.get().equals(buttonTypeYes);

    }

    /**
     * Common setup for every alert: the alert stylesheet and the alertbox style class on the
     * dialog pane, plus the 20 and 64 pixel application icons on the alert's own stage, reached
     * through the pane's scene window.
     */
    private static Alert createAlert(final Alert.AlertType alertType) {
        Alert alert = new Alert(alertType);
        final DialogPane dialogPane = alert.getDialogPane();
        dialogPane.getStylesheets().add(Dialogs.class.getResource("/style/alert.css").toExternalForm());
        dialogPane.getStyleClass().add("alertbox");
        Stage stage = (Stage) dialogPane.getScene().getWindow();
        stage.getIcons().add(new Image(Constants.IMAGE_APPICON_20_PNG));
        stage.getIcons().add(new Image(Constants.IMAGE_APPICON_64_PNG));
        return alert;
    }

    /**
     * Unlike showErrorSynchron, this shows only the message with no stack trace, may be called
     * from any thread, and uses show(), which does not wait for the user.
     */
    public static void showError(final String errorMessage) {
        Platform.runLater(() -> {
            Alert alert = createAlert(Alert.AlertType.ERROR);
            alert.setTitle(APPTITLE_CALVASYNC);
            alert.setContentText(errorMessage);
            alert.setHeaderText(Labels.getLabel("calvasyncapp.error.problem.occured"));
            alert.setWidth(ERROR_ALERT_WIDTH);
            alert.setHeight(ERROR_ALERT_HEIGHT);
            alert.getDialogPane().setPrefSize(ERROR_ALERT_WIDTH, ERROR_ALERT_HEIGHT);
            alert.show();
        });
    }

    /**
     * The caller picks the width while the height stays at 200; blocks until closed and must run
     * on the FX application thread.
     */
    public static void showInfoSynchron(final String message, final int width) {

        Alert alert = createAlert(Alert.AlertType.INFORMATION);

        alert.setTitle(APPTITLE_CALVASYNC);
        alert.setContentText(message);
        alert.setHeaderText(Labels.getLabel("calvasyncapp.hint"));
        alert.setWidth(width);
        alert.setHeight(INFO_SYNCHRON_WINDOW_HEIGHT);
        alert.getDialogPane().setPrefSize(width, INFO_SYNCHRON_WINDOW_HEIGHT);
        // The info glyph from the icon font replaces the alert's default graphic.
        alert.setGraphic(IconFont.getIconText(IconFont.INFO, INFO_ICON_FONT_SIZE));

        alert.showAndWait();
    }

    /**
     * Shows the messages as labels followed by a clickable link, flowing in a row and wrapping as
     * space runs out; the alert is shown without waiting, and with no messages only the link
     * appears.
     */
    public static void showLinkingInfo(final String urlText, final String url, final String... messages) {

        Alert alert = createAlert(Alert.AlertType.INFORMATION);

        alert.setTitle(APPTITLE_CALVASYNC);

        alert.setHeaderText(Labels.getLabel("calvasyncapp.hint"));
        alert.setWidth(LINKING_INFO_WINDOW_WIDTH);
        alert.setHeight(LINKING_INFO_WINDOW_HEIGHT);
        alert.setGraphic(IconFont.getIconText(IconFont.INFO, INFO_ICON_FONT_SIZE));

        FlowPane pane = new FlowPane();
        Label[] labels = new Label[messages.length];
        for (int i = 0; i < messages.length; i++) {
            labels[i] = new Label(messages[i]);
        }

        final Hyperlink hl = new Hyperlink(urlText);
        hl.setBorder(Border.EMPTY);
        hl.getStylesheets().add(Dialogs.class.getResource("/style/alert.css").toExternalForm());
        // Clicking the link opens url in the system browser through AWT Desktop; when Desktop is
        // not supported, the click does nothing.
        hl.setOnAction((final ActionEvent event) -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    final Desktop desktop = Desktop.getDesktop();
                    desktop.browse(new URI(url));
                }
            } catch (final Exception e) {
                log.error("FAQ Link (" + url + ") could not be opened!", e);
                showExceptionAsynchron(Labels.getLabel("dialogs.info.link.url.invalid"), e);
            }
        });

        pane.getChildren().addAll(labels);
        pane.getChildren().add(hl);

        // The flow pane becomes the dialog's whole content, which is why no content text is set.
        alert.getDialogPane().contentProperty().set(pane);
        alert.show();
    }

    /**
     * Prepares a loader for the FXML at viewPath on the classpath. Controllers are obtained from
     * DependencyInjector by type, and %key lookups use the bundle for the default locale. The
     * caller still has to call load().
     */
    public static FXMLLoader createLoader(final String viewPath) {
        final FXMLLoader loader = new FXMLLoader(Dialogs.class.getResource(viewPath));
        loader.setControllerFactory((final Class<?> type) -> DependencyInjector.getInstance(type));
        loader.setResources(new ResourceBundleUtil().getResourceBundle(Locale.getDefault()));
        return loader;
    }

    /**
     * Builds a stage that is not registered with any StageManager.
     */
    public static Stage initStage(final String title, final Window owner, final Parent root) {
        return initStage(title, owner, root, null, null);
    }

    /**
     * Initializes a new JavaFX stage.
     * <p>
     * The parameter {@code stageManager} is used to register the newly created
     * stage under {@code dialogName} while it is shown.
     *
     * @param title        the title of the stage
     * @param owner        the owner window
     * @param root         the stage root
     * @param stageManager the stage manager
     * @param dialogName   the identifier of the stage
     */
    public static Stage initStage(final String title, final Window owner, final Parent root, final StageManager stageManager, final String dialogName) {
        // base.css is added to every scene built here, so all such windows share one base style.
        final Scene scene = new Scene(root);
        scene.getStylesheets().add("/style/base.css");
        final Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setScene(scene);
        stage.setTitle(title);
        stage.getIcons().add(new Image(Constants.IMAGE_APPICON_20_PNG));
        stage.getIcons().add(new Image(Constants.IMAGE_APPICON_64_PNG));

        // if the stage manager is not null, register the new stage while it is shown
        if (stageManager != null) {
            // Registration happens when the stage is shown, so only displayed windows are tracked;
            // showing a second stage with the same dialogName replaces the earlier entry.
            stage.setOnShowing((final WindowEvent event) -> {
                stageManager.registerStage(dialogName, stage);
            });
            // Unregistering on both close request and hidden covers windows closed by the user and
            // windows hidden from code; removing an already absent key leaves the map unchanged.
            stage.setOnCloseRequest((final WindowEvent event) -> {
                stageManager.unregisterStage(dialogName);
            });
            stage.setOnHidden((final WindowEvent event) -> {
                stageManager.unregisterStage(dialogName);
            });
        }
        return stage;
    }
}
