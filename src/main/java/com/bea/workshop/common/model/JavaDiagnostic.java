package com.bea.workshop.common.model;

import org.eclipse.jdt.core.compiler.IProblem;

public class JavaDiagnostic extends BaseDiagnostic {

	public JavaDiagnostic(IProblem problem) {
		this._problemId = problem.getID();
		this._message = problem.getMessage();

		// A problem that is neither error nor warning leaves the level null and fails the assert
		// when assertions are enabled.
		if (problem.isError()) {
			_level = Level.Error;
		} else if (problem.isWarning()) {
			_level = Level.Warning;
		} else {
			// If it's not an error or a warning, it's informational
			assert (false) : "Unknown problem level";
		}

		this._start = problem.getSourceStart();
		this._end = problem.getSourceEnd();
	}
	
	public JavaDiagnostic(Level level, String message, int start, int end, int problemId) {
		super(level, message, start, end);
		this._problemId = problemId;
	}

	/**
	 * Checks if this problem is due to a Java syntax error.
	 * 
	 * @return true if syntax error
	 */
	public boolean isSyntaxError() {
		// Tests the syntax category bit of the problem id. Any id with that bit set counts.
		return (_problemId & IProblem.Syntax) != 0;
	}

	private int _problemId;
}
