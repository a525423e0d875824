/*
 * Tests waitForInitialUpdate against timeouts, cancellation, the UI thread and job scheduling
 * rules. held() builds a model whose builder blocks until its gate latch opens, so each test
 * controls when the first update finishes. rule() gives a model and a job the same rule instance,
 * so they exclude only each other.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.model.UpdateBlockedException;
import com.bea.workshop.common.model.tests.ItemModel.Item;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * Job 3: waiting for the first update.
 */
public class WaitTest {

	@Test
	public void waitEndsWithTheUpdateTheTimeoutOrACancel() throws Exception {
		ItemModel model = held();
		long start = System.currentTimeMillis();
		// The gate is closed, so a 300 ms wait runs out and returns false no sooner than 300 ms
		// later.
		assertFalse(model.waitForInitialUpdate(300, false, null));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// A zero timeout returns false at once instead of blocking.
		assertFalse(model.waitForInitialUpdate(0, false, null));
		IProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		// A monitor that is already cancelled ends even a wait with timeout -1 with false.
		assertFalse(model.waitForInitialUpdate(-1, false, cancelled));

		// Once the gate opens the builder finishes, and the wait without arguments returns true.
		model.gate.countDown();
		assertTrue(model.waitForInitialUpdate());
	}

	@Test
	public void waitOnTheUIThreadDispatchesEventsAndHonoursAZeroTimeout() throws Exception {
		final ItemModel model = held();
		final boolean[] results = new boolean[2];
		Display.getDefault().syncExec(() -> {
			try {
				// On the UI thread a zero timeout also returns false at once.
				results[0] = model.waitForInitialUpdate(0, false, null);
				// The gate is opened from another thread because the UI thread is blocked inside
				// the next wait.
				new Thread(() -> model.gate.countDown()).start();
				// the update is applied by a syncExec, which only this waiting thread can run
				results[1] = model.waitForInitialUpdate(10000, false, null);
			} catch (UpdateBlockedException e) {
				throw new IllegalStateException(e);
			}
		});
		assertFalse(results[0]);
		assertTrue(results[1]);
	}

	@Test
	public void jobHoldingAConflictingRuleIsRefused() throws Exception {
		// The model gets the same rule that the job below holds.
		final ItemModel model = ItemModel.of(true);
		model.rule = rule();
		final Exception[] thrown = new Exception[1];
		Job job = new Job("holds the builder's rule") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Waiting inside a job that holds the builder's rule must throw
					// UpdateBlockedException instead of waiting. The exception is stored in
					// thrown[0] for the main thread to check after join.
					model.waitForInitialUpdate();
				} catch (UpdateBlockedException e) {
					thrown[0] = e;
				}
				return Status.OK_STATUS;
			}
		};
		job.setRule(model.rule);
		job.schedule();
		job.join();
		assertNotNull(thrown[0]);
	}

	@Test
	public void asynchronousBuildWaitsForAJobHoldingItsRule() throws Exception {
		ItemModel model = new ItemModel(null, false);
		model.rule = rule();
		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		Job job = new Job("holds the builder's rule") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return Status.OK_STATUS;
			}
		};
		job.setRule(model.rule);
		job.schedule();
		// Activation must happen only after the job holds the rule, so that the builder is forced
		// to wait for it.
		started.await();
		model.activateEventAdapter();
		// The build cannot start while the job keeps the rule, so an 800 ms wait fails.
		assertFalse(model.waitForInitialUpdate(800, false, null));
		release.countDown();
		// Releasing the job frees the rule, the build runs, and the unbounded wait succeeds.
		assertTrue(model.waitForInitialUpdate());
	}

	/** A rule that conflicts with itself alone. */
	private static ISchedulingRule rule() {
		return new ISchedulingRule() {
			public boolean contains(ISchedulingRule rule) {
				// Containment and conflict both test identity, so only the same rule instance
				// blocks.
				return rule == this;
			}

			public boolean isConflicting(ISchedulingRule rule) {
				return rule == this;
			}
		};
	}

	/** An asynchronous model whose builder waits for its gate. */
	private static ItemModel held() {
		ItemModel model = new ItemModel(null, false);
		// The items and the gate are set before activation so that the first build sees them and
		// blocks on the gate.
		model.items = Collections.singletonList(new Item("a", "1"));
		model.gate = new CountDownLatch(1);
		model.activateEventAdapter();
		return model;
	}
}
