package de.gartevan.calvasync.migration;

/**
 * Thrown when the migration process fails.
 */
public class MigrationFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Generic error code.
     */
    public static final int UNKNOWN_ERROR = 0;

    /**
     * Error code used if the migration process doesn't support the configuration's version.
     */
    public static final int WRONG_VERSION = 1;

    /**
     * Migrator checks this value to choose between the wrong-version info dialog and the generic
     * error dialog.
     */
    private final int errorCode;

    public MigrationFailedException(String msg, int errorCode, Throwable cause) {
        super(msg, cause);
        this.errorCode = errorCode;
    }

    public MigrationFailedException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
