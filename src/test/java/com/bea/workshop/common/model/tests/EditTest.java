/*
 * Checks edit requests made through an ItemObject's value attribute: which thread updateArtifact
 * runs on, what each refusal or failure returns, and that only the update triggered by an edit is
 * marked as responding to the request.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.common.model.ModelEvent;
import com.bea.workshop.common.model.tests.ItemModel.Item;
import com.bea.workshop.common.model.tests.ItemModel.ItemObject;
import com.bea.workshop.common.ui.util.ThreadUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;

/**
 * Job 4: editing the artifact through the model.
 */
public class EditTest {

	@Test
	public void requestFromABackgroundThreadEditsOnTheUIThreadAndTheUpdateRespondsToIt() throws Exception {
		ItemModel model = ItemModel.of(false, new Item("a", "1"));
		// Without allowEdits, the base validateEdit refuses every request.
		model.allowEdits = true;
		// The first update is awaited and its events discarded, so the later take shows only the
		// edit.
		model.rec.await();
		model.rec.take();
		ItemObject a = model.getSingletonModelObject(ItemObject.class);

		assertTrue(a.request("2").isOK());
		// updateArtifact ran on the UI thread with the adapter suspended, although request was
		// called from the test thread.
		assertEquals("ui=true suspended=true", a.editedOn);
		model.rec.await();
		// Every event of the update that the edit queued is flagged as responding to the request.
		for (ModelEvent event : model.rec.events) {
			assertTrue(event.isRespondingToRequest());
		}
		// Object a's value attribute went from 1 to 2.
		assertEquals("Started Updated:a:value:1>2 Finished", model.rec.take());

		// the next update does not respond to a request
		model.set(new Item("a", "3"));
		model.rec.await();
		// An update queued by set, not by an edit, carries no such flag.
		assertTrue(!model.rec.events.get(0).isRespondingToRequest());
	}

	@Test
	public void refusedAndFailedRequests() {
		ItemModel model = ItemModel.of(true, new Item("a", "1"));
		model.updateIfNecessary();
		ItemObject a = model.getSingletonModelObject(ItemObject.class);

		// Requesting the value already held changes nothing and returns the shared CANCEL_STATUS.
		assertSame(Status.CANCEL_STATUS, a.request("1"));
		try {
			a.request("");
			fail("an empty value is not valid");
		} catch (IllegalArgumentException e) {
			// The message is the validator's text, then a colon and the rejected value, which is
			// empty here.
			assertEquals("empty value: ", e.getMessage());
		}
		// the default validateEdit refuses
		IStatus refused = a.request("2");
		assertEquals(IStatus.ERROR, refused.getSeverity());
		// editedOn stays null, so updateArtifact never ran.
		assertEquals(null, a.editedOn);

		model.allowEdits = true;
		IStatus failed = a.request("fail");
		assertEquals(IStatus.ERROR, failed.getSeverity());
		// updateArtifact threw ModelEditException, and its message became the status message.
		assertEquals("cannot edit", failed.getMessage());
		// The adapter is not left suspended after a failed edit.
		assertTrue(!model.adapter().paused());
	}

	@Test
	public void runRequestRunsAnyRequestOnTheUIThread() {
		ItemModel model = ItemModel.of(true);
		model.allowEdits = true;
		final boolean[] onUIThread = new boolean[1];
		IStatus warning = Status.warning("done");
		// runRequest accepts any action that returns a status, runs it on the UI thread and hands
		// back that same status.
		IStatus status = model.runRequest(() -> {
			onUIThread[0] = ThreadUtil.isMainDisplayThread();
			return warning;
		});
		assertSame(warning, status);
		assertTrue(onUIThread[0]);
	}
}
