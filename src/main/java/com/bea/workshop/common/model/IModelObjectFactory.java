/*
 * Builds a new model object for a structure that no existing object matched.
 */
package com.bea.workshop.common.model;

public interface IModelObjectFactory<T extends AbstractModelObject,M extends AbstractComponentModel,S> {
	
	T create(M model, S struct);
}
