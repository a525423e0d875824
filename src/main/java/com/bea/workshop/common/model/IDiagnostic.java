package com.bea.workshop.common.model;

/**
 * Represents a diagnostic (problem marker, 
 * in Eclipse terminology) encountered by the model.
 */
public interface IDiagnostic {
	
	/**
	 * Only two levels exist. JavaDiagnosticSet.Level maps JDT info problems to Warning.
	 */
	public enum Level {
		Warning,
		Error
	}

	Level getLevel();
	
	String getMessage();
	
	/**
	 * -1 means no position, the BaseDiagnostic default. JavaDiagnosticSet skips such diagnostics.
	 */
	int getSourceStart();

	int getSourceEnd();
}
