package de.gartevan.calvasync.ui.controllers;

import de.gartevan.calvasync.index.Action;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.ui.Dialogs;
import de.gartevan.calvasync.ui.viewmodel.ActionViewModel;
import de.gartevan.calvasync.util.os.OSInfo;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * Class which handles the popup dialog in case of an unsynchronized file due to CMIS restrictions.
 *
 */
public class ErrorCMISController {

    private static final Logger log = Logger.getLogger(ErrorCMISController.class);

    private static final double ERROR_LABEL_SIZE = 25;
    private static final int MAXIMUM_NUMBER_OF_COPIES = 9;

    private ActionViewModel viewModel;
    private Action action;
    private String oldFilePath;
    private String newFileName;
    private String type;

    /**
     * Characters that are searched for in the name. Each one found is removed outright rather than
     * replaced, e.g. "a:b?.txt" becomes "ab.txt".
     */
    private static final List<String> invalidCharactersForCmis = new ArrayList<>(
            Arrays.asList("/", "\\", "?", ":", "*", "\"", ">", "<", "|", "[", "]", "'"));

    @FXML
    private Label errorLabel;
    @FXML
    private Text errorDescription;
    @FXML
    private Text oldFileNameField;
    @FXML
    private Text invalidCharacterField;
    @FXML
    private Button renameBtn;
    @FXML
    private Text newFileNameField;
    @FXML
    private Button blacklistBtn;
    @FXML
    private Text blacklistField;
    @FXML
    private Button explorerBtn;
    @FXML
    private Text explorerField;
    @FXML
    private Button closeBtn;
    @FXML
    private Hyperlink hyperlink;

    /**
     * Initializes the popup stage.
     *
     * @param stage
     *         the stage
     * @param action
     *         the action object related to the file
     * @param viewModel
     *         the view model of the current action list
     */
    public void start(Stage stage, Action action, ActionViewModel viewModel) {
        // The scene must be filled before showAndWait, which blocks until the popup closes.
        processScene(action, viewModel);
        stage.toFront();
        stage.requestFocus();
        stage.showAndWait();
    }

    @FXML
    public void initialize() {
        errorLabel.setFont(new Font(ERROR_LABEL_SIZE));
    }

    /**
     * Processes the scene.
     *
     * @param action
     *         the action object related to the file
     * @param viewModel
     *         the view model of the current action list
     */
    void processScene(Action action, ActionViewModel viewModel) {
        this.viewModel = viewModel;
        this.action = action;
        // The object id is read as a '/'-separated path relative to the local directory. Without
        // any '/', lastIndexOf gives -1, so the whole id is the name and the base path is empty.
        oldFilePath = action.getObjectId();
        // Every object type other than "folder" counts as "file". The type is used as the suffix
        // of the label keys.
        this.type = "folder".equals(action.getObjecttype()) ? "folder" : "file";
        String oldFileName = oldFilePath.substring(oldFilePath.lastIndexOf('/') + 1);
        // processFileName must run before the label below is built. It sets newFileName and fills
        // the instruction fields.
        renameBtn.setDisable(! processFileName(oldFileName));

        String newFileNameFieldLabel = renameBtn.isDisabled()
                ? Labels.getLabel("errorcmiscontroller.rename.status.failed." + this.type)
                : Labels.getLabel("errorcmiscontroller.rename.status.ok." + this.type, newFileName);

        errorDescription.setText(Labels.getLabel("errorcmiscontroller.info.error.description." + this.type));
        oldFileNameField.setText(Labels.getLabel("errorcmiscontroller.info.error." + this.type, oldFileName));
        newFileNameField.setText(newFileNameFieldLabel);
    }

    /**
     * Processes the problematic file name, creates a new file name if possible.
     *
     * @param oldFileName
     *         the current file name
     *
     * @return true if a valid file name could be created, false if not
     */
    private boolean processFileName(String oldFileName) {
        // Keeps only the listed characters that occur in the name, in list order.
        List<String> invalidCharacters = invalidCharactersForCmis
                .stream()
                .filter(oldFileName::contains)
                .collect(Collectors.toList());

        // No invalid character is present, so the labels point to the parent folder instead. No
        // rename is proposed.
        if (invalidCharacters.isEmpty()) {
            processLabels(
                    Labels.getLabel("errorcmiscontroller.info.error.parentfolder"),
                    Labels.getLabel("errorcmiscontroller.instruction.filter.verbose." + this.type),
                    Labels.getLabel("errorcmiscontroller.instruction.explorer.folder")
            );
            return false;
        }

        processLabels(
                Labels.getLabel("errorcmiscontroller.info.error.characters",
                        invalidCharacters.stream().collect(Collectors.joining(" , "))),
                Labels.getLabel("errorcmiscontroller.instruction.filter." + this.type),
                Labels.getLabel("errorcmiscontroller.instruction.explorer." + this.type)
        );

        String newFileNameTestString = oldFileName;
        for (String invalidCharacter : invalidCharacters) {
            newFileNameTestString = newFileNameTestString.replace(invalidCharacter, "");
        }
        String basePath = oldFilePath.substring(0, oldFilePath.lastIndexOf('/') + 1);
        // If the cleaned name is taken, numbered variants are tried before the last dot: "ab.txt",
        // then "ab-1.txt" up to "ab-9.txt". A name without a dot gets the suffix at the end
        // ("ab-1"). A name starting with its only dot gets it in front: ".cfg" gives "-1.cfg".
        if (doesFileExist(basePath + newFileNameTestString)) {
            int lastDotIndex = newFileNameTestString.lastIndexOf('.');
            // A "%" in the name is doubled, so the format takes it literally.
            String fileNameCopyPattern = lastDotIndex == -1
                    ? newFileNameTestString.replace("%", "%%") + "-%d"
                    : newFileNameTestString.substring(0, lastDotIndex).replace("%", "%%") + "-%d"
                            + newFileNameTestString.substring(lastDotIndex).replace("%", "%%");
            for (int i = 1; i <= MAXIMUM_NUMBER_OF_COPIES; i++) {
                newFileNameTestString = String.format(fileNameCopyPattern, i);
                if (!doesFileExist(basePath + newFileNameTestString)) {
                    newFileName = newFileNameTestString;
                    return true;
                }
            }
            // All nine variants exist. newFileName is left as it was, and the rename button ends
            // up disabled.
            log.info("Element of type " + this.type + " '" + oldFileName + "' could not be renamed.");
            return false;
        }
        newFileName = newFileNameTestString;
        return true;
    }

    private void processLabels(String invalidCharacterLabel, String blacklistLabel, String explorerLabel) {
        invalidCharacterField.setText(invalidCharacterLabel);
        blacklistField.setText(blacklistLabel);
        explorerField.setText(explorerLabel);
    }

    /**
     * Returns true if the entered file path exists. Returns false if not.
     *
     * @param relativeFilePath
     *         the relative path to the file starting from the sync folder
     *
     * @return true if the file exists, false if not
     */
    boolean doesFileExist(String relativeFilePath) {
        // The path is built by plain concatenation, with no separator added between the local
        // directory and the relative path.
        return new File(viewModel.getLocalDirectory() + relativeFilePath).exists();
    }

    /**
     * Renames the file as proposed in the popup. If an error occurs, opens a confirmation dialog, which on
     * confirmation will open the file explorer at the location of the current file.
     */
    @FXML
    private void invokeRenameFile(ActionEvent event) {
        // The confirmation only appears when the rename fails. The popup closes in every case.
        if (!renameFile() && Dialogs.showConfirmationYesNo(Labels.getLabel("errorcmiscontroller.popup.rename.failed." + this.type))) {
            Dialogs.openFileExplorerWithSelectedFile(
                    viewModel.getLocalDirectory() + action.getObjectId()
            );
        }
        invokeClose(event);
    }

    /**
     * Renames the file as proposed in the popup, returns false if the renaming failed.
     */
    boolean renameFile() {
        File oldFile = new File(viewModel.getLocalDirectory() + oldFilePath);
        // Uses the same base path as processFileName, so the target is exactly the proposed name.
        File newFile = new File(
                viewModel.getLocalDirectory() +
                        oldFilePath.substring(0, oldFilePath.lastIndexOf('/') + 1)
                        + newFileName);
        return tryRename(oldFile, newFile);
    }

    /**
     * Attempts to rename the file represented by the parameter oldFile to the representation of newFile
     * using the method renameTo(). Returns true if the renaming succeeded. Returns false if not.
     *
     * @param oldFile
     *         the file object corresponding to the file to be renamed
     * @param newFile
     *         a file object with the desired new file path
     *
     * @return true if the renaming of the file succeeded, false if not
     */
    boolean tryRename(File oldFile, File newFile) {
        // renameTo reports failure by returning false. The action list is only changed on success.
        if (oldFile.renameTo(newFile)) {
            removeActionFromActionList();
            return true;
        }
        return false;
    }

    /**
     * Adds the name of the file to the blacklist.
     */
    @FXML
    private void invokeAddToBlacklist(ActionEvent event) {
        addToBlacklist();
        invokeClose(event);
    }

    /**
     * Adds the name of the file to the blacklist.
     */
    void addToBlacklist() {
        String oldFileName = oldFilePath.substring(oldFilePath.lastIndexOf('/') + 1);
        // Only the bare name is added, not its folder path.
        viewModel.getSettingsModel().getConnectionSettings().getBlacklist().add(oldFileName);
        log.info("File pattern '" + oldFileName + "' has been added to the blacklist.");
        removeActionFromActionList();
    }

    /**
     * Opens the file explorer at the current file location
     */
    @FXML
    private void invokeOpenExplorer(ActionEvent event) {
        Dialogs.openFileExplorerWithSelectedFile(
                viewModel.getLocalDirectory() + action.getObjectId()
        );
        invokeClose(event);
    }

    /**
     * Removes the action relating to the current file from the action list
     */
    private void removeActionFromActionList() {

        // Removes the action from the view model's filtered list, then calls syncNow.
        viewModel.getFilteredActionList().remove(action);
        viewModel.syncNow();
    }

    @FXML
    private void goToFaq(ActionEvent event) {
        String url = Labels.getLabel("errorcmiscontroller.faq.url");
        OSInfo.getOSHandler().runDesktopAction(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(url));
                }
            } catch (Exception e) {
                // The failure is both logged and shown to the user.
                log.error("FAQ Link (" + url + ") is invalid!", e);
                Dialogs.showExceptionAsynchron(Labels.getLabel("errorcmiscontroller.faq.error.invalid.url") + " " + url, e);
            }
        });
    }

    @FXML
    private void invokeClose(ActionEvent event) {
        ((Stage) closeBtn.getScene().getWindow()).close();
    }

}
