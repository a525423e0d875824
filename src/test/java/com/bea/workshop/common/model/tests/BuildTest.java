/*
 * Checks building: a synchronous ItemModel builds only when updateIfNecessary asks, an
 * asynchronous one builds through its own job once activated, and its listeners then run on the
 * display thread.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.common.model.tests.ItemModel.Item;
import com.bea.workshop.common.model.tests.ItemModel.ItemObject;
import com.bea.workshop.common.model.tests.ItemModel.SubItemObject;

import java.util.Arrays;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 1: building a model, synchronously and asynchronously.
 */
public class BuildTest {

	@Test
	public void synchronousModelIsBuiltByUpdateIfNecessary() {
		// sub1 becomes a SubItemObject through its prefix; c is nested under b.
		ItemModel model = ItemModel.of(true, new Item("a", "1"), new Item("b", "1", new Item("c", "1")),
				new Item("sub1", "1"));
		assertFalse(model.hasBeenUpdated());
		assertTrue(model.updateIfNecessary());
		// Top-level items are added in list order before the nested child c.
		assertEquals("Started ValidState Added:a Added:b Added:sub1 Added:c Finished", model.rec.take());
		// Nothing new is queued, so a second call updates nothing and returns false.
		assertFalse(model.updateIfNecessary());

		assertEquals(4, model.getModelObjects().size());
		// Four either way: the ItemObject lookup also counts the nested c and the SubItemObject
		// sub1.
		assertEquals(4, model.getModelObjectsByClass(ItemObject.class).size());
		SubItemObject sub1 = model.getSingletonModelObject(SubItemObject.class);
		assertEquals("sub1", sub1.toString());
		assertNull(model.getSingletonModelObject(String.class));

		// the class cache follows adds and removals
		model.set(new Item("a", "1"), new Item("sub2", "1"), new Item("sub3", "1"));
		model.updateIfNecessary();
		assertEquals("[sub2, sub3]", model.getModelObjectsByClass(SubItemObject.class).toString());
		assertEquals("[a, sub2, sub3]", model.getModelObjectsByClass(ItemObject.class).toString());
	}

	@Test
	public void asynchronousModelIsBuiltByTheJobOnTheUIThread() throws Exception {
		ItemModel model = new ItemModel(null, false);
		model.items = Arrays.asList(new Item("a", "1"), new Item("b", "1", new Item("c", "1")));
		final Thread[] thread = new Thread[1];
		model.addListener(event -> thread[0] = Thread.currentThread());
		model.activateEventAdapter();
		model.rec.await();
		assertEquals("Started ValidState Added:a Added:b Added:c Finished", model.rec.take());
		assertTrue(model.hasBeenUpdated());
		// The listener recorded the thread it ran on, which must be the workbench display's
		// thread.
		assertSame(PlatformUI.getWorkbench().getDisplay().getThread(), thread[0]);
		try {
			// Asynchronous models refuse on-demand updates with IllegalStateException.
			model.updateIfNecessary();
			fail("an asynchronous model can't be updated on demand");
		} catch (IllegalStateException expected) {
		}
	}
}
