package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bea.workshop.common.model.CommonModelPlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 10: the plug-in is loaded as its users load it, and logs to its log.
 */
public class PluginTest {

	@Test
	public void activatorRunsAndExceptionsReachThePluginLog() {
		Bundle bundle = Platform.getBundle("com.bea.workshop.common.model");
		CommonModelPlugin plugin = CommonModelPlugin.getDefault();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, plugin.getBundle());

		final List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, pluginId) -> logged.add(status);
		plugin.getLog().addLogListener(listener);
		try {
			Exception e = new IllegalStateException("logged on purpose");
			LoggingService.logException(plugin, e);
			assertEquals(1, logged.size());
			assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
			assertSame(e, logged.get(0).getException());
		} finally {
			plugin.getLog().removeLogListener(listener);
		}
	}
}
