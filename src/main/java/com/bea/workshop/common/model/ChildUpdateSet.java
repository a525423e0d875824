package com.bea.workshop.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a set of current model objects of a particular type and 
 * corresponding model structures used to update each other.
 */
public final class ChildUpdateSet<O extends AbstractModelObject, M extends AbstractComponentModel, S> {

	/**
	 * Constructs an instance of this update set with the given values.
	 * 
	 * @param currentChildren
	 *            the list of existing update children
	 * @param childStructures
	 *            the list of child structures
	 * @param factory
	 *            the factory to use to create new objects if no match is found
	 */
	public ChildUpdateSet(List<O> currentChildren, List<S> childStructures,
			IModelObjectFactory<O, M, S> factory) {
		// Lists are kept as given, not copied. A null or empty structure list makes the updater
		// skip this set.
		_currentChildren = currentChildren;
		_childStructures = childStructures;
		_factory = factory;
	}

	/**
	 * Constructs an instance of this update set with the given values for use
	 * in cases where a single structure can have 0-1 children.
	 * 
	 * @param currentChild
	 *            the existing update child, or {@code null} if none
	 * @param childStructure
	 *            the child structure, or {@code null} if none
	 * @param factory
	 *            the factory to use to create new objects if no match is found
	 */
	public ChildUpdateSet(O currentChild, S childStructure,
			IModelObjectFactory<O, M, S> factory) {
		// Null arguments give empty lists, so each side holds 0 or 1 entries.
		_currentChildren = new ArrayList<O>();
		if (currentChild != null) {
			_currentChildren.add(currentChild);
		}
		_childStructures = new ArrayList<S>();
		if (childStructure != null) {
			_childStructures.add(childStructure);
		}

		_factory = factory;
	}

	protected List<O> getCurrentChildren() {
		return _currentChildren;
	}

	protected List<S> getChildStructures() {
		return _childStructures;
	}

	protected IModelObjectFactory<O, M, S> getFactory() {
		return _factory;
	}

	private List<O> _currentChildren;
	private List<S> _childStructures;
	private IModelObjectFactory<O, M, S> _factory;
}
