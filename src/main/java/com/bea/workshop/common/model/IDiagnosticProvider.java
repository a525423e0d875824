package com.bea.workshop.common.model;

import java.util.List;

/**
 * Interface to be implemented by model objects that provide diagnostics.
 * 
 * This model object will fire the {@code PROP_Diagnostics} model event when
 * the diagnostics change.
 */
public interface IDiagnosticProvider {

	/**
	 * Prefixed with the interface's class name so property names stay distinct.
	 */
	public final static String PROP_Diagnostics = IDiagnosticProvider.class.getName() + ".Diagnostics.PROP";
	
	public List<IDiagnostic> getDiagnostics();
}
