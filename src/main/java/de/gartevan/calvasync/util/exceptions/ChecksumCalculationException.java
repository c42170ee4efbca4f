/*
 * Checked exception signalling that a checksum could not be computed. Each constructor passes its
 * arguments unchanged to Exception.
 */
package de.gartevan.calvasync.util.exceptions;

public class ChecksumCalculationException extends Exception {

	private static final long serialVersionUID = -7677109364759236132L;

	public ChecksumCalculationException(final String message) {
		super(message);
	}

	public ChecksumCalculationException(final Throwable cause) {
		super(cause);
	}

	public ChecksumCalculationException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Lets a caller turn off suppressed exceptions and stack trace capture.
	 */
	public ChecksumCalculationException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
