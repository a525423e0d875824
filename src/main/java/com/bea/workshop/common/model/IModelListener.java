package com.bea.workshop.common.model;

/**
 * Interface for listening to model events.
 */
public interface IModelListener {

	/**
	 * Model changed event.
	 * 
	 * @param event
	 *            the event object
	 */
	void modelChanged(ModelEvent event);
}
