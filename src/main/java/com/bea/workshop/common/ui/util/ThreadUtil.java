/*
 * Tells whether code runs on the workbench's UI thread.
 */
package com.bea.workshop.common.ui.util;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers for the threads of the workbench.
 */
public class ThreadUtil {

	/**
	 * @return whether the calling thread is the running workbench's UI thread
	 */
	public static boolean isMainDisplayThread() {
		// The running check comes first because getWorkbench throws when no workbench exists.
		return PlatformUI.isWorkbenchRunning()
				&& Display.getCurrent() == PlatformUI.getWorkbench().getDisplay();
	}
}
