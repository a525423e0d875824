/*
 * Checks diagnostics of Java code. A JavaDiagnosticSet is filled from a parsed and resolved unit
 * and then queried per AST node by source range. Level lookups by marker type name and by number
 * are checked, along with DiagnosticUtil's most severe level and colour and equality between
 * diagnostics.
 */
package com.bea.workshop.common.model.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.model.BaseDiagnostic;
import com.bea.workshop.common.model.DiagnosticUtil;
import com.bea.workshop.common.model.IDiagnostic;
import com.bea.workshop.common.model.IDiagnostic.Level;
import com.bea.workshop.common.model.JavaDiagnostic;
import com.bea.workshop.common.model.JavaDiagnosticSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.junit.Test;

/**
 * Job 6: Java diagnostics.
 */
public class DiagnosticsTest {

	@Test
	public void diagnosticsOfAParsedUnitAreFoundPerNode() {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		Map<String, String> options = JavaCore.getOptions();
		// Compliance and the unused-local setting go into the options map that the parser then
		// takes.
		JavaCore.setComplianceOptions(JavaCore.VERSION_17, options);
		// Unused locals are reported as warnings, so the local b in unused yields one warning
		// diagnostic.
		options.put(JavaCore.COMPILER_PB_UNUSED_LOCAL, JavaCore.WARNING);
		parser.setCompilerOptions(options);
		// There is no class or source path, only the running VM's boot classpath, which is enough
		// to resolve bindings for this one-class source.
		parser.setEnvironment(null, null, null, true);
		parser.setUnitName("X.java");
		parser.setResolveBindings(true);
		// unused declares a local it never reads; broken misses a semicolon, which is a syntax
		// error.
		parser.setSource("class X {\n void unused() { int b = 0; }\n void broken() { int a = 1 }\n}".toCharArray());
		CompilationUnit cu = (CompilationUnit) parser.createAST(null);
		MethodDeclaration[] methods = ((TypeDeclaration) cu.types().get(0)).getMethods();
		JavaDiagnosticSet set = new JavaDiagnosticSet(cu);

		// Each method gets only the problem inside its own range: one warning for unused and one
		// syntax error for broken.
		List<IDiagnostic> unused = set.getDiagnostics(methods[0]);
		assertEquals(1, unused.size());
		assertEquals(Level.Warning, unused.get(0).getLevel());
		assertFalse(((JavaDiagnostic) unused.get(0)).isSyntaxError());
		List<IDiagnostic> broken = set.getDiagnostics(methods[1]);
		assertEquals(1, broken.size());
		assertEquals(Level.Error, broken.get(0).getLevel());
		assertTrue(((JavaDiagnostic) broken.get(0)).isSyntaxError());

		// the range's edges
		int start = methods[0].getStartPosition(), end = start + methods[0].getLength();
		JavaDiagnosticSet edges = new JavaDiagnosticSet();
		BaseDiagnostic inside = new BaseDiagnostic(Level.Error, "inside", start, end);
		edges.addDiagnostic(inside);
		// Starting one character before the method, or ending one past it, puts a diagnostic
		// outside the node.
		edges.addDiagnostic(new BaseDiagnostic(Level.Error, "before", start - 1, end));
		edges.addDiagnostic(new BaseDiagnostic(Level.Error, "after", start, end + 1));
		// A diagnostic built without positions matches no node.
		edges.addDiagnostic(new BaseDiagnostic(Level.Error, "nowhere"));
		// Only the diagnostic lying within the bounds, both edges included, is returned.
		assertEquals(Collections.singletonList(inside), edges.getDiagnostics(methods[0]));
	}

	@Test
	public void levelsByNameAndNumber() {
		// Marker type names map to levels, and an unknown name falls back to WARNING.
		assertSame(JavaDiagnosticSet.Level.ERROR, JavaDiagnosticSet.Level.findLevel("org.eclipse.jdt.ui.error"));
		assertSame(JavaDiagnosticSet.Level.INFO, JavaDiagnosticSet.Level.findLevel("org.eclipse.jdt.ui.info"));
		assertSame(JavaDiagnosticSet.Level.WARNING, JavaDiagnosticSet.Level.findLevel("unknown"));
		// Numbers map as well: 2 gives ERROR, 0 gives INFO, and an unmatched 7 falls back to
		// WARNING.
		assertSame(JavaDiagnosticSet.Level.ERROR, JavaDiagnosticSet.Level.findLevel(2));
		assertSame(JavaDiagnosticSet.Level.INFO, JavaDiagnosticSet.Level.findLevel(0));
		assertSame(JavaDiagnosticSet.Level.WARNING, JavaDiagnosticSet.Level.findLevel(7));
		// INFO is reported through IDiagnostic's Warning level.
		assertSame(Level.Warning, JavaDiagnosticSet.Level.INFO.getIDiagnosticLevel());
	}

	@Test
	public void mostSevereLevelAndItsColour() {
		IDiagnostic warning = new BaseDiagnostic(Level.Warning, "w");
		IDiagnostic error = new BaseDiagnostic(Level.Error, "e");
		// The most severe level wins, and a list that holds an error is coloured red.
		assertSame(Level.Error, DiagnosticUtil.getMostSevereDiagnosticLevel(Arrays.asList(warning, error)));
		assertSame(ColorConstants.red, DiagnosticUtil.getDiagnosticColor(Arrays.asList(warning, error)));
		assertSame(Level.Warning, DiagnosticUtil.getMostSevereDiagnosticLevel(Arrays.asList(warning)));
		// A warning-only list gets a colour whose red component is 244.
		assertEquals(244, DiagnosticUtil.getDiagnosticColor(Arrays.asList(warning)).getRed());
		// An empty list gives no level, and a null list gives no colour.
		assertNull(DiagnosticUtil.getMostSevereDiagnosticLevel(Collections.<IDiagnostic> emptyList()));
		assertNull(DiagnosticUtil.getDiagnosticColor(null));
	}

	@Test
	public void diagnosticsWithTheSameLevelMessageAndRangeAreEqual() {
		BaseDiagnostic a = new BaseDiagnostic(Level.Error, "m", 3, 9);
		JavaDiagnostic b = new JavaDiagnostic(Level.Error, "m", 3, 9, 0);
		// Level, message and range decide equality and the hash code; the JavaDiagnostic's extra
		// argument and its class do not.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new BaseDiagnostic(Level.Error, "m", 3, 10));
		assertNotEquals(a, new BaseDiagnostic(Level.Warning, "m", 3, 9));
		// A different end, a different level, or a string spelling out the same fields all make
		// them unequal.
		assertNotEquals(a, "Error: m: pos(3 - 9)");
	}
}
