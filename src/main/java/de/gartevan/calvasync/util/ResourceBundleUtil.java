/*
 * Loads the "labels.Labels" resource bundle for a requested locale, retrying with US English when
 * none can be found.
 */
package de.gartevan.calvasync.util;

import de.gartevan.calvasync.labels.Labels;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ResourceBundleUtil {

	private static final Logger log = Logger.getLogger(Labels.class);
	private static final Locale FALLBACK_LOCALE = Locale.US;
	private static final String LABELS_RESOURCE_KEY = "labels.Labels";

	public ResourceBundle getResourceBundle(final Locale currentLocale) {
		ResourceBundle labels;
		try {
			labels = ResourceBundle.getBundle(LABELS_RESOURCE_KEY, currentLocale);
		}
		catch (final MissingResourceException e) {
			log.debug("Cannot load ResourceBundle for locale " + currentLocale + ", using default.", e);
			// If this lookup also fails, its MissingResourceException propagates to the caller.
			labels = ResourceBundle.getBundle(LABELS_RESOURCE_KEY, FALLBACK_LOCALE);
		}
		return labels;
	}


}
