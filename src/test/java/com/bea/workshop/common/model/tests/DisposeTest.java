/*
 * Checks that disposing a model disposes every object it held, detaches each one from the model,
 * and stops file changes and queued updates from causing builds.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.common.model.IModelObject;
import com.bea.workshop.common.model.example.ExampleApplication;
import com.bea.workshop.common.model.tests.ItemModel.Item;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

/**
 * Job 8: disposing a model.
 */
public class DisposeTest {

	@Test
	public void disposedModelDisposesItsObjectsAndStopsUpdating() throws Exception {
		// The watched file lives in a fresh Java project created for this test.
		IFile file = OutsideChangeTest.file(ExampleApplication.createJavaProject("dispose").getProject(), "f.txt", "x");
		ItemModel model = OutsideChangeTest.updated(new Item("a", "1", new Item("c", "1")));
		model.adapter().startListeningToFileContents(file);
		// The objects are captured before dispose so they can be checked afterwards.
		List<IModelObject> objects = model.getModelObjects();

		model.dispose();
		assertTrue(model.isDisposed());
		assertTrue(model.adapter().isDisposed());
		for (IModelObject object : objects) {
			assertTrue(object.isDisposed());
			assertFalse(object.isContainedInModel());
			// Each disposed object refuses both getModel and setUserObject with
			// IllegalStateException.
			try {
				object.getModel();
				fail("a disposed object has no model");
			} catch (IllegalStateException expected) {
			}
			try {
				object.setUserObject("key", "value");
				fail("a disposed object keeps no user objects");
			} catch (IllegalStateException expected) {
			}
		}
		// Neither a saved file change nor an explicit queue after disposal may cause a build
		// within 800 ms.
		file.setContents(new ByteArrayInputStream("y".getBytes()), true, false, null);
		model.adapter().queue();
		ItemModel.assertQuiet(model.builds);
	}
}
