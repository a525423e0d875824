/*
 * Checks user objects stored on a model object, adapters supplied through the platform adapter
 * manager, and that holding the model's read lock keeps an asynchronous update from finishing
 * until the lock is released.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bea.workshop.common.model.tests.ItemModel.Item;
import com.bea.workshop.common.model.tests.ItemModel.ItemObject;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * Job 9: user objects, adapters and the read lock.
 */
public class ExtrasTest {

	@Test
	public void userObjectsAndAdapters() {
		ItemModel model = ItemModel.of(true, new Item("a", "1"));
		model.updateIfNecessary();
		ItemObject a = model.getSingletonModelObject(ItemObject.class);
		// A key that was never set gives null.
		assertNull(a.getUserObject("key"));
		a.setUserObject("key", "value");
		assertEquals("value", a.getUserObject("key"));

		IAdapterFactory factory = new IAdapterFactory() {
			@SuppressWarnings("unchecked")
			public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
				return (T) ("adapted " + adaptable);
			}

			public Class<?>[] getAdapterList() {
				return new Class<?>[] { String.class };
			}
		};
		// Registering the factory for ItemObject makes a.getAdapter(String) answer through it,
		// using the object's toString.
		Platform.getAdapterManager().registerAdapters(factory, ItemObject.class);
		try {
			assertEquals("adapted a", a.getAdapter(String.class));
		} finally {
			// The factory is unregistered in finally so it cannot affect other tests.
			Platform.getAdapterManager().unregisterAdapters(factory);
		}
	}

	@Test
	public void readLockHoldsBackAnUpdate() throws Exception {
		ItemModel model = ItemModel.of(false, new Item("a", "1"));
		model.rec.await();
		model.takeReadLock();
		try {
			model.set(new Item("b", "1"));
			// The queued update may not finish while the test holds the read lock.
			model.rec.assertQuiet();
		} finally {
			model.releaseReadLock();
		}
		// Releasing the lock lets the held-back update finish.
		model.rec.await();
	}
}
