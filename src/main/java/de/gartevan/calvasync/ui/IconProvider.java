/*
 * Maps file actions to 32-pixel icon images and caches each loaded image in a map keyed by
 * extension. getFileIconImage turns an action into a key: "error" for a failed first browse, a dot
 * for folders, otherwise the name's extension with its dot. getFileTypesIconsImage resolves that
 * key to a classpath image, falling back to the ini icon for unknown extensions. preLoadFileIcons
 * fills the cache for common types and folders ahead of use.
 */
package de.gartevan.calvasync.ui;

import de.gartevan.calvasync.index.Action;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

import javax.inject.Singleton;

import org.apache.log4j.Logger;

@Singleton
public class IconProvider {

    private static final Logger log = Logger.getLogger(IconProvider.class);

    private static final String DEFAULT_EXTENSION = "ini";

    private final Map<String, Image> fileIcons = new HashMap<>();

    public void preLoadFileIcons() {
        getFileTypesIconsImage(".pdf");
        getFileTypesIconsImage(".docx");
        getFileTypesIconsImage(".doc");
        getFileTypesIconsImage(".xlsx");
        getFileTypesIconsImage(".xls");
        getFileTypesIconsImage(".pptx");
        getFileTypesIconsImage(".ppt");
        getFileTypesIconsImage(".txt");
        getFileTypesIconsImage(".png");
        getFileTypesIconsImage(".jpg");
        getFileTypesIconsImage(".zip");
        getFileTypesIconsImage(".");
    }

    public Image getFileIconImage(final Action action) {

        String extension;

        // status code 9011 marks an erroneous action
        if (action.getStatusCode() == Action.STATUS_CODE_FIRST_BROWSE_ERROR) {

            extension = "error";

        } else if (action.getObjecttype().equals(Action.TYPEFOLDER)) {

            extension = ".";

        } else {

            // objectId is treated as the file name; for example, "report.final.pdf" gives ".pdf".
            extension = getFileExtension(action.getObjectId());
        }

        return getFileTypesIconsImage(extension);
    }

    /**
     * Returns everything from the last dot, dot included, or an empty string when there is none;
     * for example, "README" gives "".
     */
    private String getFileExtension(final String filename) {

        final int index = filename.lastIndexOf('.');

        if (index == -1) {
            return "";
        }

        return filename.substring(index);
    }

    /**
     * The cache is checked with the key as passed, but the image is stored under the rewritten
     * key, so an empty key is stored as ".ini".
     */
    private Image getFileTypesIconsImage(final String fileExtension) {
        String extension = fileExtension;
        Image fxImage = fileIcons.get(extension);

        if (fxImage != null) {
            return fxImage;
        }

        if (extension.length() < 1) {
            extension = "." + DEFAULT_EXTENSION;
        }
        if (".".equals(extension)) {
            fxImage = loadImage(IconProvider.class.getResourceAsStream("/image/folder_32_32.png"));
        } else if ("error".equals(extension)) {
            fxImage = loadImage(IconProvider.class.getResourceAsStream("/image/info-icon.png"));
        } else {
            try {
                // try to load specific filetype icon
                String resourceName = "/image/filetypesicons32px/" + extension.substring(1) + "-32_32.png";
                InputStream inputStream = IconProvider.class.getResourceAsStream(resourceName);

                if (inputStream == null) {
                    // if not found load default icon
                    resourceName = "/image/filetypesicons32px/" + DEFAULT_EXTENSION + "-32_32.png";
                    inputStream = IconProvider.class.getResourceAsStream(resourceName);
                }

                fxImage = loadImage(inputStream);

            } catch (final Exception e) {
                log.error("getFileTypesIconsImage(): Could not load image file.", e);
                return null;
            }
        }

        fileIcons.put(extension, fxImage);

        return fxImage;
    }

    /**
     * Protected, so a subclass can change how a stream becomes an Image.
     */
    @SuppressWarnings("resource")
    protected Image loadImage(InputStream inputStream) {
        return new Image(inputStream);
    }
}
