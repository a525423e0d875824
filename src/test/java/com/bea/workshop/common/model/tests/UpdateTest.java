/*
 * Tests later updates of an ItemModel after its first build. The tests replace the item list with
 * set, run updateIfNecessary, and compare the event string that model.rec builds up. Calling
 * rec.take() after the first update discards those events, so each assertion covers only the next
 * update. Listeners added in a test run alongside the recorder and can act on events while an
 * update is still in progress.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.model.IModelObject;
import com.bea.workshop.common.model.ModelEvent;
import com.bea.workshop.common.model.tests.ItemModel.Item;
import com.bea.workshop.common.model.tests.ItemModel.ItemObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job 2: later updates match, update, add and remove objects.
 */
public class UpdateTest {

	@Test
	public void updatesFireEventsOnlyForRealChanges() {
		ItemModel model = ItemModel.of(true, new Item("a", "1"), new Item("b", "1"));
		model.updateIfNecessary();
		model.rec.take();
		// a changes from 1 to 2, b stays the same and so fires nothing, and c is new. The expected
		// result is one Updated and one Added.
		model.set(new Item("a", "2"), new Item("b", "1"), new Item("c", "1"));
		model.updateIfNecessary();
		assertEquals("Started Updated:a:value:1>2 Added:c Finished", model.rec.take());
	}

	@Test
	public void changeQueuedDuringASynchronousBuildIsNotLost() {
		ItemModel model = ItemModel.of(true, new Item("a", "1"));
		// a listener changes the artifact while the update runs
		model.addListener(event -> {
			// Changing the items while the update is still firing events queues a further change.
			if (event.getType() == ModelEvent.Type.Added) {
				model.set(new Item("a", "2"));
			}
		});
		model.updateIfNecessary();
		// The queued change must survive the first update. The next call therefore still finds
		// work, returns true and applies value "2".
		assertTrue(model.updateIfNecessary());
		assertEquals("2", ((ItemObject) model.getModelObjects().get(0)).value());
	}

	@Test
	public void unmatchedObjectsAreRemovedChildrenFirstAndDisposedAfterTheListeners() {
		Item vetoed = new Item("v", "1");
		// A vetoed item stays in the model when it is missing from a later item list.
		vetoed.veto = true;
		ItemModel model = ItemModel.of(true, new Item("p", "1", new Item("c", "1")), vetoed);
		model.updateIfNecessary();
		IModelObject p = model.getModelObjects().get(0);
		final List<Boolean> disposedWhenSeen = new ArrayList<Boolean>();
		model.addListener(event -> {
			if (event.getType() == ModelEvent.Type.Removed) {
				disposedWhenSeen.add(event.getSource().isDisposed());
			}
		});
		model.rec.take();
		// An empty item list leaves only the vetoed object in place.
		model.set();
		model.updateIfNecessary();
		// The child c is removed before its parent p.
		assertEquals("Started Removed:c Removed:p Finished", model.rec.take());
		// Both objects are still undisposed when listeners see their Removed events. Disposal
		// happens only after the listeners have run.
		assertEquals("[false, false]", disposedWhenSeen.toString());
		assertTrue(p.isDisposed());
		assertFalse(p.isContainedInModel());
		assertEquals("[v]", model.getModelObjects().toString());
		assertTrue(model.getModelObjects().get(0).isContainedInModel());
	}

	@Test
	public void invalidRootRemovesEverythingAndValidRootRestores() {
		Item vetoed = new Item("v", "1");
		vetoed.veto = true;
		ItemModel model = ItemModel.of(true, new Item("a", "1"), vetoed);
		model.updateIfNecessary();
		model.rec.take();

		model.valid = false;
		model.readOnly = true;
		model.set(new Item("a", "1"), vetoed);
		model.updateIfNecessary();
		// An invalid state removes every object, including the vetoed one, in reverse order: v
		// before a.
		assertEquals("Started InvalidState Removed:v Removed:a Finished", model.rec.take());
		assertFalse(model.isValidState());
		assertTrue(model.isReadOnly());

		// still invalid: nothing happens
		model.adapter().queue();
		model.updateIfNecessary();
		assertEquals("", model.rec.take());

		model.valid = true;
		model.readOnly = false;
		model.adapter().queue();
		model.updateIfNecessary();
		// Becoming valid again rebuilds every object in item order and clears the read-only flag.
		assertEquals("Started ValidState Added:a Added:v Finished", model.rec.take());
		assertFalse(model.isReadOnly());
	}
}
