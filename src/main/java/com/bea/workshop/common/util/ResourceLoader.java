/*
 * Formats localized messages from a resource bundle named after an owner class and loaded through
 * that class's own loader. The bundle is looked up once, on the first call to resource, and reused
 * by every later call.
 */
package com.bea.workshop.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads localized messages from the properties file beside a class: for
 * {@code a.b.C} the bundle {@code a/b/C.properties} (and its localized
 * variants), found through the class's own class loader.
 */
public class ResourceLoader {

	/**
	 * @param owner
	 *            the class whose properties file holds the messages
	 */
	public ResourceLoader(Class owner) {
		_owner = owner;
	}

	/**
	 * Returns the message of a key, with its {0}, {1}... placeholders
	 * replaced by the arguments.
	 * 
	 * @param key
	 *            the key in the properties file
	 * @param args
	 *            the arguments of the message
	 * @return the formatted message
	 */
	public String resource(String key, Object... args) {
		// The lookup is lazy, so the default locale is read at the first call and a later locale
		// change reloads nothing; a missing bundle makes getBundle throw MissingResourceException
		// here.
		if (_bundle == null) {
			_bundle = ResourceBundle.getBundle(_owner.getName(), Locale
					.getDefault(), _owner.getClassLoader());
		}
		// A key absent from the bundle makes getString throw MissingResourceException;
		// MessageFormat then fills {0}, {1}... from args in order.
		return MessageFormat.format(_bundle.getString(key), args);
	}

	private final Class _owner;
	private ResourceBundle _bundle;
}
