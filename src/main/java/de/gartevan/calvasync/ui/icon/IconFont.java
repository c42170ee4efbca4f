/*
 * Builds JavaFX Text nodes that draw icons from a font bundled on the classpath. The constants
 * hold escaped character codes meant as the first argument of getIconText, which loads the font at
 * the requested size and sets it on a new Text holding that character.
 */
package de.gartevan.calvasync.ui.icon;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

public final class IconFont {

    public static final String FOLDER = "\uf07b";
    public static final String FOLDERO = "\uf114";
    public static final String FOLDEROPEN = "\uf07c";
    public static final String DOWNLOAD = "\uf019";
    public static final String UPLOAD = "\uf093";
    public static final String TRASH = "\uf1f8";
    public static final String QUESTION = "\uf059";
    public static final String GLOBE = "\uf0ac";
    public static final String CLOSE = "\uf00d";
    public static final String RELOAD = "\uf021";
    public static final String PLUS = "\uf067";
    public static final String REMOVE = "\uf068";
    public static final String CHECK = "\uf00c";
    public static final String INFO = "\uf129";
    public static final String CLONE = "\uf24d";
    public static final String BUG = "\uf188";
    public static final String MENU = "\uf0c9";
    public static final String PAUSE = "\uf04c";
    public static final String PLAY = "\uf04b";
    public static final String FORWARD = "\uf051";
    public static final String ERROR = "\uf071";

    /**
     * The leading slash makes getResource resolve this from the classpath root, not from this
     * class's package.
     */
    private static final String FONT_PATH = "/font/fontawesome-webfont.ttf";

    // Utility class, not meant to be instantiated
    private IconFont() {

    }

    /**
     * The font is loaded anew on every call, so 20 icons at size 16 load it 20 times. A missing
     * resource makes getResource return null and throws NullPointerException; if loading fails,
     * Font.loadFont returns null and the Text keeps its default font.
     */
    public static Text getIconText(String unicodeIcon, int size) {
        // Loaded from the resource URL, so the font loader opens and closes the stream itself.
        final Font font = Font.loadFont(IconFont.class.getResource(FONT_PATH).toExternalForm(), size);
        final Text text = new Text(unicodeIcon);
        text.setFont(font);
        return text;
    }
}
