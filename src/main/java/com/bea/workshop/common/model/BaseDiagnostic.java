/*
 * Holds a diagnostic's level, message and source range, where -1 marks a missing start or end.
 * Equality and hashing use the cached toString text, so diagnostics with the same level, message,
 * start and end are equal.
 */
package com.bea.workshop.common.model;

public class BaseDiagnostic implements IDiagnostic {

	/**
	 * Used by JavaDiagnostic, which assigns the protected fields itself; the range stays -1 unless
	 * it is set.
	 */
	BaseDiagnostic() {
	}

	public BaseDiagnostic(Level level, String message) {
		this._level = level;
		this._message = message;
	}

	public BaseDiagnostic(Level level, String message, int start, int end) {
		this._level = level;
		this._message = message;
		this._start = start;
		this._end = end;
	}

	@Override
	public IDiagnostic.Level getLevel() {
		return _level;
	}

	@Override
	public String getMessage() {
		return _message;
	}

	@Override
	public int getSourceStart() {
		return _start;
	}

	@Override
	public int getSourceEnd() {
		return _end;
	}

	/**
	 * Compare based on the string version.
	 */
	@Override
	public boolean equals(Object other) {
		// A JavaDiagnostic with the same text equals a BaseDiagnostic, because the problem id is
		// not part of the text.
		if (!(other instanceof BaseDiagnostic)) {
			return false;
		}
		return toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// The text is built once, so the fields must be final before the first toString, equals or
		// hashCode call.
		if (_toString == null) {
			_toString = _level + ": " + _message + ": pos(" + _start + " - "
					+ _end + ")";
		}
		return _toString;
	}

	protected int _start = -1;
	protected int _end = -1;
	protected Level _level;
	protected String _message;
	private String _toString;
}
