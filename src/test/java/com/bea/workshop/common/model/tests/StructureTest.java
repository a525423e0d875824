/*
 * Tests three behaviours of inheritable structures. Merging adds inherited children and flags the
 * overridden ones. An artifact structure raises and clears a single missing-artifact warning.
 * Method objects built from a Java type follow changes in its inheritance. The Named helper
 * supplies a name-based override rule and hands the list work to the base class's merge, so the
 * first test checks that merge logic directly. The last test needs a workspace Java project and
 * waits on a Recorder for each asynchronous update before asserting.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.model.IDiagnostic;
import com.bea.workshop.common.model.IDiagnosticProvider;
import com.bea.workshop.common.model.IInheritable;
import com.bea.workshop.common.model.ISourceReference;
import com.bea.workshop.common.model.ModelEvent;
import com.bea.workshop.common.model.example.ExampleApplication;
import com.bea.workshop.common.model.example.MethodModel;
import com.bea.workshop.common.model.example.MethodObject;
import com.bea.workshop.common.model.structure.AbstractMergeableStructure;
import com.bea.workshop.common.model.structure.AbstractStructure;
import com.bea.workshop.common.model.structure.ArtifactStructure;
import com.bea.workshop.common.model.tests.ItemModel.Recorder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.junit.Test;

/**
 * Job 7: inheritable structures.
 */
public class StructureTest {

	@Test
	public void mergeAddsInheritedStructuresAndFlagsOverridingOnes() {
		// Both sides hold an "m", so the local "m" overrides. "n" is local only, and "o" is
		// inherited only.
		Named local = new Named("local", new Named("m"), new Named("n"));
		Named inherited = new Named("super", new Named("m"), new Named("o"));
		local.merge(inherited);
		// Local children keep their order, and inherited children that no local child overrides
		// are appended after them.
		assertEquals("[m, n, o]", local.children.toString());
		assertTrue(local.children.get(0).isOverriding());
		assertFalse(local.children.get(1).isOverriding() || local.children.get(1).isInherited());
		assertTrue(local.children.get(2).isInherited());
		// Only the receiving side is flagged: the inherited list's own "m" stays unmarked.
		assertFalse(inherited.children.get(0).isInherited());
	}

	@Test
	public void missingArtifactCarriesOneLocalizedDiagnostic() {
		// The anonymous subclasses let both constructors be checked the same way.
		for (ArtifactStructure structure : Arrays.asList(new ArtifactStructure(null, null, false) {
		}, new ArtifactStructure(false) {
		})) {
			assertFalse(structure.artifactExists());
			// Setting the current state again must not add a second diagnostic.
			structure.setArtifactExists(false);
			List<IDiagnostic> diagnostics = structure.getDiagnostics();
			assertEquals(1, diagnostics.size());
			assertEquals("The artifact was not found", diagnostics.get(0).getMessage());
			assertEquals(IDiagnostic.Level.Warning, diagnostics.get(0).getLevel());
			structure.setArtifactExists(true);
			// The list fetched before the change is now empty, so getDiagnostics returns a live
			// list that is cleared in place rather than replaced.
			assertTrue(diagnostics.isEmpty());
		}
		// An artifact that exists from construction reports null, not an empty list, so callers
		// must allow for null.
		assertNull(new ArtifactStructure(null, null, true) {
		}.getDiagnostics());
	}

	@Test
	public void inheritableObjectsFollowTheirStructures() throws Exception {
		IJavaProject javaProject = ExampleApplication.createJavaProject("inherit");
		IProject project = javaProject.getProject();
		OutsideChangeTest.file(project, "Base.java", "public class Base { void m() {} void n() {} }");
		// S overrides m with a body that does not parse and inherits n from Base.
		IFile sub = OutsideChangeTest.file(project, "S.java", "public class S extends Base { void m() { int a = } }");
		IType type = javaProject.findType("S");
		MethodModel model = new MethodModel(type);
		Recorder rec = new Recorder();
		model.addListener(rec);
		model.activateEventAdapter();
		// Waits for the first update started by activateEventAdapter before reading the objects.
		rec.await();
		// Local methods come before inherited ones, as in the merge test, so index 0 is m and
		// index 1 is n.
		MethodObject m = model.getModelObjectsByClass(MethodObject.class).get(0);
		MethodObject n = model.getModelObjectsByClass(MethodObject.class).get(1);
		assertTrue(m.isOverriding() && !m.isInherited());
		assertEquals(type, m.getDeclaringType());
		assertEquals(1, m.getDiagnostics().size());
		assertTrue(n.isInherited());
		assertEquals("Base", n.getDeclaringType().getElementName());

		rec.events.clear();
		// Removing m from S makes Base's m the visible one. The same object m must be kept and
		// updated in place, not replaced.
		sub.setContents(new ByteArrayInputStream("public class S extends Base { }".getBytes()), true, false, null);
		rec.await();
		Set<String> properties = new HashSet<String>();
		for (ModelEvent event : rec.events) {
			if (event.getSource() == m) {
				properties.add(event.getProperty());
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList(IInheritable.PROP_Inherited, IInheritable.PROP_Overriding,
				ISourceReference.PROP_DeclaringType, IDiagnosticProvider.PROP_Diagnostics)), properties);
		assertTrue(m.isInherited() && !m.isOverriding() && m.getDiagnostics().isEmpty());
	}

	/** A structure with a name and children, that overrides one of the same name. */
	static class Named extends AbstractMergeableStructure {

		/**
		 * The children are copied into an ArrayList because merge appends to it, and the list from
		 * Arrays.asList cannot grow.
		 */
		Named(String name, Named... children) {
			_name = name;
			this.children = new ArrayList<Named>(Arrays.asList(children));
		}

		@Override
		public boolean overrides(AbstractStructure other) {
			// Two structures match by name alone. The cast assumes that only Named structures are
			// ever merged together.
			return ((Named) other)._name.equals(_name);
		}

		@Override
		public void merge(AbstractMergeableStructure other) {
			// The base-class helper does the matching, flagging and appending on the two child
			// lists.
			merge(children, ((Named) other).children);
		}

		@Override
		public String toString() {
			return _name;
		}

		final List<Named> children;
		private final String _name;
	}
}
