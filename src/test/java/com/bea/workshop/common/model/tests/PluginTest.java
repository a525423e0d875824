/*
 * Checks that the com.bea.workshop.common.model bundle is active and tied to CommonModelPlugin,
 * that LoggingService writes to its log, and that the bundle's /debug option switches the model's
 * debug logging on and off. A listener added before each test and removed after it collects the
 * logged statuses into _logged, which logged searches by substring.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.model.CommonModelPlugin;
import com.bea.workshop.common.model.tests.ItemModel.Item;
import com.bea.workshop.common.util.logging.LoggingService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Job 10: the plug-in is loaded as its users load it, and logs to its log.
 */
public class PluginTest {

	@Test
	public void activatorRunsAndExceptionsReachThePluginLog() {
		Bundle bundle = Platform.getBundle("com.bea.workshop.common.model");
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, _plugin.getBundle());

		Exception e = new IllegalStateException("logged on purpose");
		LoggingService.logException(_plugin, e);
		// The last status is taken because the listener may already hold earlier ones.
		IStatus status = _logged.get(_logged.size() - 1);
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertSame(e, status.getException());
	}

	@Test
	public void debugOptionLogsQueuedUpdatesAndEvents() throws Exception {
		BundleContext context = _plugin.getBundle().getBundleContext();
		// Options set through the OSGi DebugOptions service are what Platform.getDebugOption
		// reads, so isOptionEnabled sees the change while running.
		DebugOptions options = context.getService(context.getServiceReference(DebugOptions.class));
		options.setDebugEnabled(true);
		// The key is the bundle's symbolic name plus /debug, the same one isOptionEnabled builds.
		options.setOption("com.bea.workshop.common.model/debug", "true");
		try {
			ItemModel model = new ItemModel(null, false);
			model.items = Collections.singletonList(new Item("logged", "1"));
			// setLogEvents also has each event logged, as in ModelEvent Added [logged].
			model.setLogEvents(true);
			model.activateEventAdapter();
			model.rec.await();
			assertTrue(logged("Queuing update of model [" + model + "]"));
			assertTrue(logged("ModelEvent Added [logged]"));

			options.setOption("com.bea.workshop.common.model/debug", "false");
			// With the option off and the old statuses cleared, neither the queuing message nor
			// any event message may appear for the next update.
			_logged.clear();
			model.set(new Item("logged", "2"));
			model.rec.await();
			assertFalse(logged(model.toString()) || logged("logged"));
		} finally {
			// Restored in finally so other tests run with debug off.
			options.setOption("com.bea.workshop.common.model/debug", "false");
			options.setDebugEnabled(false);
		}
	}

	private boolean logged(String text) {
		for (IStatus status : _logged) {
			if (status.getMessage().contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Before
	public void listen() {
		_plugin.getLog().addLogListener(_listener);
	}

	@After
	public void stopListening() {
		_plugin.getLog().removeLogListener(_listener);
	}

	private final CommonModelPlugin _plugin = CommonModelPlugin.getDefault();
	private final List<IStatus> _logged = new CopyOnWriteArrayList<IStatus>();
	/**
	 * Statuses can arrive from the model's update thread while logged iterates, hence the
	 * copy-on-write list.
	 */
	private final ILogListener _listener = (status, plugin) -> _logged.add(status);
}
