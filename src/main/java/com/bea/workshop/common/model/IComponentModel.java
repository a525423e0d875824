package com.bea.workshop.common.model;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A model of a component, used as a container for all model objects of the
 * component.
 */
public interface IComponentModel<A> {

	/**
	 * Gets the Java artifact that this model is anchored to.
	 * 
	 * @return the artifact, or {@code null} if none
	 */
	A getArtifact();

	/**
	 * Indicates if the model has been updated (either synchronously or
	 * asynchronously).
	 * 
	 * @return {@code true} if this model has been updated; {@code false} if not
	 */
	boolean hasBeenUpdated();
	
	/**
	 * Indicates if the model is in a valid state to generate code from.
	 * 
	 * @return {@code true} if this model is a valid state; {@code false} if not
	 */
	boolean isValidState();

	/**
	 * Indicates if this model is read-only.
	 * 
	 * @return whether this model is read-only
	 * @see ModelStructureRoot#isReadOnly()
	 */
	boolean isReadOnly();

	/**
	 * Gets the top-level model objects currently associated with this model.
	 * 
	 * Note that the {@code getModelObjectsByClass} method should be preferred
	 * over this one because this one does not return any nested model objects.
	 * A notable exception to this rule is if the user wishes to go through all
	 * model objects to provide an outline view.
	 * 
	 * @return the list of model objects
	 */
	List<IModelObject> getModelObjects();

	/**
	 * Retrieves a list of all model objects that match the given class, and all
	 * subclasses thereof.
	 * 
	 * @param clazz
	 *            the class to retrieve
	 * @return the filtered model objects
	 */
	<T> List<T> getModelObjectsByClass(Class<T> clazz);

	/**
	 * Determines if this model has been disposed or not.
	 * 
	 * Note that the {@code dispose()} method is not part of the public API
	 * because we want the model to dispose itself based on its artifact. This
	 * method is provided to help the user determine this state and redraw any
	 * UI elements if necessary.
	 * 
	 * @return {@code true} if the model is disposed; otherwise {@code false}
	 */
	boolean isDisposed();

	/**
	 * Adds a model event listener to this model.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	void addListener(IModelListener listener);

	/**
	 * Removes a model event listener from this model.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	void removeListener(IModelListener listener);

	/**
	 * Submit a request to be run against the underlying artifact.
	 * 
	 * @param run
	 *            the request runner to execute
	 * @return the status of the operation
	 */
	IStatus runRequest(ISingleEditRequest run);

	/**
	 * Denotes whether the updates of this model will be performed
	 * synchronously or asynchronously.
	 * 
	 * Asynchronous updates are made to most models where a reconcile occurs.
	 * This result means that {@link #updateIfNecessary()} will take no action
	 * until the result of the reconcile is handled by the model; we use a
	 * separate thread to prevent possible deadlock conditions.
	 * 
	 * @return {@code true} if it the model is to be updated synchronously; 
	 * {@code false} otherwise
	 */
	boolean isSynchronous();

	/**
	 * If the model is of a synchronous sort, starts a model update job to
	 * update the model.
	 * 
	 * This model update job will block until the update process is finished or
	 * if our synchronous limit is reached and we need to bail out of this
	 * update.
	 * 
	 * @return {@code true} if we were able to successfully update the model as
	 *         synchronous or if we're an asynchronous model and a background
	 *         thread is spawned to do work or if we're already updated;
	 *         {@code false} if we were not.
	 */
	boolean updateIfNecessary();

	/**
	 * Wait for this model to be updated, up to a default limit.  For longer
	 * waiting times, {@link #waitForInitialUpdate(int, boolean, IProgressMonitor)}
	 * should be used.
	 * 
	 * @return {@code true} once the initial update has completed; 
	 * {@code false} if we could not reach an update state in this time period
	 * @throws UpdateBlockedException 
	 */
	boolean waitForInitialUpdate() throws UpdateBlockedException;
	
	/**
	 * Wait for a fixed number of milliseconds to see if this model has been
	 * updated or not.
	 * @param timeoutInMillis the number of milliseconds to wait, or a negative
	 * number to wait without a limit
	 * @param ignoreCancel {@code true} to keep waiting when the monitor is
	 * cancelled.
	 * @param monitor a progress monitor to see if the waiting has been cancelled.
	 * @return {@code true} once the initial update has completed; 
	 * {@code false} if we could not reach an update state in this time period
	 * @throws UpdateBlockedException 
	 */
	boolean waitForInitialUpdate(int timeoutInMillis, boolean ignoreCancel, 
			IProgressMonitor monitor)
		throws UpdateBlockedException;
	
	void takeReadLock();
	
	void releaseReadLock();
	
	void setLogEvents(boolean doLog);
	
}
