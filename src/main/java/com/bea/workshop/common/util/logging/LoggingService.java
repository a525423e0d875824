/*
 * Writes statuses to an Eclipse plug-in's log, each tagged with the bundle's symbolic name. The
 * error helpers always log; logDebug first asks isOptionEnabled, which reads the platform debug
 * option built from the symbolic name and an option suffix.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to a plug-in's log. Debug messages are written only while the
 * plug-in's {@code /debug} trace option is on.
 */
public class LoggingService {

	/**
	 * Logs an exception as an error.
	 */
	public static void logException(Plugin plugin, Throwable t) {
		// String.valueOf turns a throwable with no message into the text null instead of a null
		// status message.
		log(plugin, IStatus.ERROR, String.valueOf(t.getMessage()), t);
	}

	/**
	 * Logs an error that should not have happened, such as one thrown by a
	 * listener.
	 */
	public static void logFatal(Plugin plugin, Throwable t) {
		log(plugin, IStatus.ERROR, "Fatal: " + t, t);
	}

	/**
	 * Logs a message while the plug-in's {@code /debug} option is on.
	 */
	public static void logDebug(Plugin plugin, String message) {
		if (isOptionEnabled(plugin, "/debug")) {
			log(plugin, IStatus.INFO, message, null);
		}
	}

	/**
	 * @param option
	 *            the option's name after the plug-in's id, such as
	 *            {@code "/debug"}
	 * @return whether the platform's debug options turn the option on
	 */
	public static boolean isOptionEnabled(Plugin plugin, String option) {
		// The key is the symbolic name with the suffix appended, so "/debug" reads the option
		// com.bea.workshop.common.model/debug for that bundle; a null plugin gives false, and only
		// "true" in any case turns the option on.
		return plugin != null
				&& "true".equalsIgnoreCase(Platform.getDebugOption(plugin
						.getBundle().getSymbolicName() + option));
	}

	private static void log(Plugin plugin, int severity, String message,
			Throwable t) {
		// plugin must not be null here; logDebug never gets here with null, since isOptionEnabled
		// answers false for it.
		plugin.getLog().log(
				new Status(severity, plugin.getBundle().getSymbolicName(),
						message, t));
	}
}
