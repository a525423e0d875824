/*
 * Mutable box around one value, read with get and replaced with set.
 */
package com.bea.workshop.common.util;

/**
 * A holder of one value, for code that must change a value from an inner
 * class.
 */
public class SingleValueReference<T> {

	/**
	 * @param value
	 *            the initial value
	 */
	public SingleValueReference(T value) {
		_value = value;
	}

	/**
	 * @return the value held
	 */
	public T get() {
		return _value;
	}

	/**
	 * Replaces the value held.
	 */
	public void set(T value) {
		_value = value;
	}

	/**
	 * Volatile, so a value set on one thread is seen by a later get on another.
	 */
	private volatile T _value;
}
