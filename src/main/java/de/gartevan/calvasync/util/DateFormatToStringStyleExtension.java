/*
 * Makes commons-lang reflective toString output render Date values as "HH:mm:ss dd.MM.yyyy" and
 * every other value unchanged.
 */
package de.gartevan.calvasync.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringStyle;

public class DateFormatToStringStyleExtension extends ToStringStyle {
	private static final long serialVersionUID = 1L;

	@Override
	protected void appendDetail(final StringBuffer buffer, final String fieldName, final Object value) {
		Object valueToAppend = value;
		if (valueToAppend instanceof Date) {
			// A new formatter is built per call, since SimpleDateFormat instances must not be
			// shared between threads.
			valueToAppend = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(value);
		}
		buffer.append(valueToAppend);
	}

}
