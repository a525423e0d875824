/*
 * Checks that changes outside a model queue its updates: unsaved buffer edits, closing the buffer,
 * saves, deletion and re-creation of a file, suspension, supertype hierarchy changes and another
 * model's updates. Each test starts from updated(), which waits for the first update and drains
 * its builds, so awaitOneBuild and assertQuiet count only the builds that the change itself
 * causes.
 */
package com.bea.workshop.common.model.tests;

import com.bea.workshop.common.model.example.ExampleApplication;
import com.bea.workshop.common.model.tests.ItemModel.Item;

import java.io.ByteArrayInputStream;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jface.text.IDocument;
import org.junit.Test;

/**
 * Job 5: outside changes queue updates.
 */
public class OutsideChangeTest {

	@Test
	public void fileChangesBufferEditsAndTheirEnd() throws Exception {
		IFile file = file(ExampleApplication.createJavaProject("files").getProject(), "items.txt", "one");
		ItemModel model = updated();
		model.adapter().startListeningToFileContents(file);

		// unsaved edits of the open document coalesce into one update
		ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
		buffers.connect(file.getFullPath(), LocationKind.IFILE, null);
		IDocument document = buffers.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument();
		// Three edits of the unsaved document must bring exactly one build.
		for (int i = 0; i < 3; i++) {
			document.replace(0, 0, "x");
		}
		model.awaitOneBuild();
		// closing the dirty buffer
		buffers.disconnect(file.getFullPath(), LocationKind.IFILE, null);
		// Closing the buffer while it holds unsaved edits must also give exactly one build.
		model.awaitOneBuild();

		file.setContents(stream("two"), true, false, null);
		model.awaitOneBuild();
		file.delete(true, null);
		// Deleting and then re-creating the file each give one build.
		model.awaitOneBuild();
		file.create(stream("three"), true, null);
		model.awaitOneBuild();

		model.adapter().stopListeningToFileContents(file);
		// Once listening stops, a saved change may cause no build within 800 ms.
		file.setContents(stream("four"), true, false, null);
		ItemModel.assertQuiet(model.builds);
	}

	@Test
	public void requestsWhileSuspendedGiveOneUpdateOnResume() throws Exception {
		ItemModel model = updated();
		model.adapter().pause();
		// Two sets while paused queue two updates, and none of them runs.
		model.set(new Item("a", "1"));
		model.set(new Item("a", "2"));
		ItemModel.assertQuiet(model.builds);
		model.adapter().unpause();
		// Resuming runs just one build for both.
		model.awaitOneBuild();
	}

	@Test
	public void typeHierarchyListenerFollowsOnlyTheSupertypes() throws Exception {
		IJavaProject javaProject = ExampleApplication.createJavaProject("hierarchy");
		IProject project = javaProject.getProject();
		file(project, "A.java", "public class A {}");
		file(project, "B.java", "public class B {}");
		file(project, "S.java", "public class S extends A {}");
		ItemModel model = updated();
		// The hierarchy holds S's supertypes: A at first, and B after the change.
		ITypeHierarchy hierarchy = javaProject.findType("S").newSupertypeHierarchy(null);
		model.adapter().listenTo(hierarchy);

		// a change of the hierarchy that leaves the supertypes as they were
		commit(javaProject.findType("A"), "class A {}");
		ItemModel.assertQuiet(model.builds);
		// S now extends B, so its supertypes change and one build must follow.
		commit(javaProject.findType("S"), "public class S extends B {}");
		model.awaitOneBuild();
	}

	@Test
	public void externalModelListenerUpdatesOnceAfterTheOtherModelsUpdate() throws Exception {
		ItemModel other = ItemModel.of(true);
		// other is synchronous and only updates when updateIfNecessary is called.
		other.updateIfNecessary();
		ItemModel model = updated();
		model.adapter().listenTo(other);

		// Adding a and b raises Added events in other and gives one build here, not one per event.
		other.set(new Item("a", "1"), new Item("b", "1"));
		other.updateIfNecessary();
		model.awaitOneBuild();
		// Changing only a's value raises no Added event, so nothing follows here.
		other.set(new Item("a", "2"), new Item("b", "1"));
		other.updateIfNecessary();
		ItemModel.assertQuiet(model.builds);
	}

	/** An activated model of these items, after its first update. */
	static ItemModel updated(Item... items) throws InterruptedException {
		ItemModel model = ItemModel.of(false, items);
		model.rec.await();
		// The first build's permit is discarded so later counts start at zero.
		model.builds.drainPermits();
		return model;
	}

	static IFile file(IProject project, String name, String contents) throws Exception {
		IFile file = project.getFile(name);
		file.create(stream(contents), true, null);
		return file;
	}

	/** Changes a type's compilation unit through a working copy, as an editor saves it. */
	private static void commit(IType type, String contents) throws Exception {
		// A working copy is edited, committed with force, then discarded to release it.
		ICompilationUnit copy = type.getCompilationUnit().getWorkingCopy(null);
		copy.getBuffer().setContents(contents);
		copy.commitWorkingCopy(true, null);
		copy.discardWorkingCopy();
	}

	private static ByteArrayInputStream stream(String contents) {
		return new ByteArrayInputStream(contents.getBytes());
	}
}
