package de.gartevan.calvasync.index;

/**
 * Thrown when the embedded database or one of its tables can not be set up.
 */
public class DatabaseInitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseInitializationException(final Throwable cause) {
        super(cause);
    }
}
