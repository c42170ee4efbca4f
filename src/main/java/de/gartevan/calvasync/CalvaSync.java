/*
 * Entry point that passes the command-line arguments unchanged to the JavaFX application's static
 * main.
 */
package de.gartevan.calvasync;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class CalvaSync {

	public static void main(final String[] args) throws FileNotFoundException, UnsupportedEncodingException {

		CalvaSyncApplication.main(args);
	}
}
