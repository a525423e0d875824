/*
 * Bundle activator that publishes itself as the shared instance while the bundle is started and
 * clears that instance on stop.
 */
package com.bea.workshop.common.model;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the com.bea.workshop.common.model bundle.
 */
public class CommonModelPlugin extends Plugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		_plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before the superclass stops, so getDefault returns null during
		// shutdown.
		_plugin = null;
		super.stop(context);
	}

	/**
	 * @return the running plug-in, or {@code null} when it is not started
	 */
	public static CommonModelPlugin getDefault() {
		return _plugin;
	}

	private static CommonModelPlugin _plugin;
}
