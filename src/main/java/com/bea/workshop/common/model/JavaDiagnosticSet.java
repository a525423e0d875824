/*
 * Collects diagnostics, either converted from a compilation unit's problems or added one at a
 * time, and returns those whose source range lies inside a given AST node. The nested Level enum
 * maps JDT preference strings or integer codes to diagnostic levels and falls back to WARNING for
 * unknown input.
 */
package com.bea.workshop.common.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * A thin wrapper for a list of diagnostics, or problem markers.
 */
public class JavaDiagnosticSet {

	public JavaDiagnosticSet() {
		// Nothing
	}
	
	public JavaDiagnosticSet(CompilationUnit cu) {
		IProblem[] problems = cu.getProblems();
		for (IProblem problem : problems) {
			// Each problem becomes a JavaDiagnostic, which takes its id, message, severity and
			// range from the problem.
			_problems.add(new JavaDiagnostic(problem));
		}
	}

	public void addDiagnostic(IDiagnostic diag) {
		_problems.add(diag);
	}

	public List<IDiagnostic> getDiagnostics(ASTNode node) {
		List<IDiagnostic> diags = new ArrayList<IDiagnostic>();
		for (IDiagnostic problem : _problems) {
			int markerStart = problem.getSourceStart();
			int markerEnd = problem.getSourceEnd();

			// A diagnostic with -1 at either end is never returned for any node.
			if (markerStart != -1 && markerEnd != -1) {
				int nodeStart = node.getStartPosition();
				int nodeEnd = nodeStart + node.getLength();

				// Both bounds are inclusive against start plus length; for a node at 10 with
				// length 5, a marker at 12..15 is kept and one at 9..12 is not.
				if (markerStart >= nodeStart && markerEnd <= nodeEnd) {
					diags.add(problem);
				}
			}
		}

		return diags;
	}

	/**
	 * A simple enum for JDT problem levels.
	 */
	public enum Level {
		WARNING(1, IDiagnostic.Level.Warning, "org.eclipse.jdt.ui.warning"),
		ERROR(2, IDiagnostic.Level.Error, "org.eclipse.jdt.ui.error"),
		/**
		 * INFO maps to Warning because IDiagnostic only has Warning and Error.
		 */
		INFO(0, IDiagnostic.Level.Warning, "org.eclipse.jdt.ui.info");

		private Level(int theLevel, IDiagnostic.Level theDiagLevel, String jdtLevel) {
			this._level = theLevel;
			this._diagLevel = theDiagLevel;
			this._jdtLevel = jdtLevel;
		}
		
		public IDiagnostic.Level getIDiagnosticLevel() {
			return _diagLevel;
		}

		public static Level findLevel(String level) {
			for (Level l : values()) {
				// Strings that match no level, including null, fall through to WARNING.
				if (l._jdtLevel.equals(level)) {
					return l;
				}
			}

			return WARNING;
		}

		public static Level findLevel(Integer level) {
			for (Level l : values()) {
				// The Integer is unboxed here, so a null argument throws NullPointerException,
				// while unmatched values return WARNING.
				if (l._level == level) {
					return l;
				}
			}

			return WARNING;
		}

		private final int _level;
		private final String _jdtLevel;
		private final IDiagnostic.Level _diagLevel;
	}

	private List<IDiagnostic> _problems = new ArrayList<IDiagnostic>();
}
