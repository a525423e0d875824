package com.bea.workshop.common.model;

/**
 * Thrown when attempting to do an edit on model data that may fail.
 */
@SuppressWarnings("serial")
public class ModelEditException extends Exception {

	/**
	 * Checked exception, so updateArtifact and runRequest must declare it.
	 */
	public ModelEditException() {
		super();
	}

	public ModelEditException(String message) {
		super(message);
	}

	public ModelEditException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModelEditException(Throwable cause) {
		super(cause);
	}
}
