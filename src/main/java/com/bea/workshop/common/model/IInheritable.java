package com.bea.workshop.common.model;

/**
 * Interface to be implemented by model objects that participate in inheritance
 * with inheritable structures.
 */
public interface IInheritable {

	/**
	 * Event property names built from the class name, so they don't collide with other interfaces'
	 * properties.
	 */
	public static final String PROP_Inherited = IInheritable.class.getName()
			+ ".Inherited.PROP";
	public static final String PROP_Overriding = IInheritable.class.getName()
			+ ".Overriding.PROP";

	/**
	 * Indicates if this model object represents an inherited construct as
	 * opposed to a declared construct.
	 * 
	 * This model object will fire the {@code PROP_Inherited} model event when
	 * the inheritance changes.
	 * 
	 * @return {@code true} if this model object represents an inherited
	 *         construct; {@code false} if not
	 */
	boolean isInherited();

	/**
	 * Indicates if this model object represents an overriding declared construct
	 * that overrides an inherited construct.
	 * 
	 * This model object will fire the {@code PROP_Overriding} model event when
	 * the overriding structure changes.
	 * 
	 * @return {@code true} if this model object represents an overriding
	 *         construct; {@code false} if not
	 */
	boolean isOverriding();
}
