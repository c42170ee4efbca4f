package de.gartevan.calvasync.labels;

import de.gartevan.calvasync.util.ResourceBundleUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * This class provides easy access to UI label texts.
 */
public final class Labels {

	private static final Logger log = Logger.getLogger(Labels.class);

	private static final String NA_FALLBACK_LABEL = "NA";

	private Labels() {

	}

	/*
	 * ##################################
	 * STATIC METHODS
	 * ##################################
	 */

	/**
	 * Method to retrieve a UI label.
	 * 
	 * @param labelKey
	 * 		A bundle key.
	 * 
	 * @return Returns a proper label for the provided key. In case no label can be found, the string {@code "NA"} will be
	 * 		returned.; this implementation respects the default local by using
	 * 		{@link ResourceBundleUtil#getResourceBundle(Locale)}
	 */
	public static String getLabel(final String labelKey) {
		// Rejected before any bundle is loaded, because ResourceBundle.getString would throw a
		// NullPointerException for a null key.
		if (labelKey == null) {
			throw new IllegalArgumentException("Label key must not be null!");
		}

		// The default locale is read on every call, so a change of Locale.setDefault takes effect
		// on the next lookup.
		final Locale currentLocale = Locale.getDefault();

		final ResourceBundle labels = new ResourceBundleUtil().getResourceBundle(currentLocale);

		return getLabel(labelKey, labels);
	}

	/**
	 * Method to retrieve a UI label and apply formatting.
	 * 
	 * @param labelKey
	 * 		A bundle key.
	 * 
	 * @param args
	 * 		Arguments which shall be applied to the label from the bundle; see
	 * 		{@link String#format(String, Object...)} for more details.
	 * 
	 * @return Returns a proper label for the provided key. In case no label can be found, the string {@code "NA"} will be
	 * 		returned.; this implementation respects the default local by using {@link #getLabel(String)}
	 */
	public static String getLabel(final String labelKey, final Object... args) {
		final String label = getLabel(labelKey);

		// Format rules follow String.format, so a placeholder in the label with no matching
		// argument throws. The "NA" fallback has no placeholders and comes back unchanged.
		return label.formatted(args);
	}

	/*
	 * 
	 * HELPER
	 * 
	 */

	private static String getLabel(final String labelKey, final ResourceBundle labels) {
		final String label;
		try {
			label = labels.getString(labelKey);
		} catch (final MissingResourceException e) {
			// A missing key is logged only at debug level and never reaches the caller as an
			// exception.
			log.debug("No entry found for label " + labelKey + " in locale " + labels.getLocale(), e);
			return NA_FALLBACK_LABEL;
		}

		return label;
	}

}
