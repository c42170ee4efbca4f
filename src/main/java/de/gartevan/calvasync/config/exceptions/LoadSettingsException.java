package de.gartevan.calvasync.config.exceptions;

/**
 * Thrown when the settings can not be loaded or no usable settings exist.
 */
public class LoadSettingsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LoadSettingsException(final String message) {
        super(message);
    }

    public LoadSettingsException(final Throwable cause) {
        super(cause);
    }
}
