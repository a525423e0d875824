package com.bea.workshop.common.model;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Represents a UI model object for a Java construct.
 */
public interface IModelObject<M extends IComponentModel> extends IAdaptable {

	/**
	 * Gets the model that this object is associated with.
	 * 
	 * @return the model
	 * @throws IllegalStateException if the model object is disposed
	 */
	M getModel();
	
	/**
	 * In AbstractModelObject, once true, getModel and the user object methods throw
	 * IllegalStateException.
	 */
	boolean isDisposed();
	
	/**
	 * AbstractModelObject reports false here for a disposed object.
	 */
	boolean isContainedInModel();

	/**
	 * Attach an arbitrary object to this model object.
	 * 
	 * @param user
	 *            the key for the stored object
	 * @param userObject
	 *            the object to store
	 * @throws IllegalStateException if the model object is disposed
	 */
	void setUserObject(Object user, Object userObject);

	/**
	 * Retrieve an arbitrary object previously stored on this model object.
	 * 
	 * @param user
	 *            the key for the stored object
	 * @return the object, or {@code null} if none was found.
	 * @throws IllegalStateException if the model object is disposed
	 */
	Object getUserObject(Object user);
}
