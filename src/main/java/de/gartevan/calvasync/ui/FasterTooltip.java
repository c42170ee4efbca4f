/*
 * Shows a button's tooltip right away at a fixed offset from the mouse pointer, and hides it when
 * the pointer leaves or the button is pressed.
 */
package de.gartevan.calvasync.ui;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public final class FasterTooltip {

    private FasterTooltip() {
    }

    /**
     * The offsets are unboxed, so they must not be null: with the pointer at screen x 500 and an
     * offset of 12, the tooltip appears at x 512.
     */
    public static void createTooltip(final Button button, final String text,
                                     final Integer horizontalDistanceFromPointer, final Integer verticalDistanceFromPointer) {

        final Tooltip tooltip = new Tooltip(text);

        button.setOnMouseEntered((final MouseEvent event) -> {
            tooltip.show(button, event.getScreenX() + horizontalDistanceFromPointer,
                    event.getScreenY() + verticalDistanceFromPointer);
        });
        button.setOnMouseExited((final MouseEvent event) -> {
            tooltip.hide();
        });
        button.setOnMousePressed((final MouseEvent event) -> {
            tooltip.hide();
        });
    }
}
