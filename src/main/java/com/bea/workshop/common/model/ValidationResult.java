/*
 * Holds a validator's verdict, its message and the value it checked; callers branch on getType and
 * show getMessage when the verdict is Error.
 */
package com.bea.workshop.common.model;

/**
 * The outcome of validating a value for a model object's attribute.
 */
public class ValidationResult<V> {

	/**
	 * Whether the value was accepted.
	 */
	public enum Result {
		/**
		 * There is no warning level, so validators must map lesser severities to Ok.
		 */
		Ok, Error
	}

	/**
	 * @param type
	 *            whether the value was accepted
	 * @param message
	 *            why it was refused, or {@code null}
	 * @param value
	 *            the value that was validated
	 */
	public ValidationResult(Result type, String message, V value) {
		// A null message is allowed, typically for an accepted value.
		_type = type;
		_message = message;
		_value = value;
	}

	/**
	 * @return whether the value was accepted
	 */
	public Result getType() {
		return _type;
	}

	/**
	 * @return why the value was refused, or {@code null}
	 */
	public String getMessage() {
		return _message;
	}

	private final Result _type;
	private final String _message;
	@SuppressWarnings("unused")
	private final V _value;
}
