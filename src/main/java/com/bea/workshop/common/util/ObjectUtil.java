/*
 * Compares two references with null allowed: two nulls are equal, a null first argument equals
 * only null, and otherwise a.equals(b) decides.
 */
package com.bea.workshop.common.util;

/**
 * Helpers for plain objects.
 */
public class ObjectUtil {

	/**
	 * @return whether both are {@code null}, or {@code a.equals(b)}
	 */
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
