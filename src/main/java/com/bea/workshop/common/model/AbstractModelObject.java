package com.bea.workshop.common.model;

import com.bea.workshop.common.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Base for model objects built from a structure of type S. Once disposed, getModel, getUserObject
 * and setUserObject throw IllegalStateException.
 */
public abstract class AbstractModelObject<M extends IComponentModel, S> implements
		IModelObject<M> {

	/**
	 * The model must be an AbstractComponentModel, and the parent, if any, an AbstractModelObject.
	 * Construction also adds this object to the parent's child list.
	 */
	public AbstractModelObject(M model, IModelObject parent) {

		assert (model != null);
		assert (model instanceof AbstractComponentModel);

		_model = (AbstractComponentModel) model;

		assert (parent == null || parent instanceof AbstractModelObject);

		_parent = (AbstractModelObject) parent;
		if (parent != null) {
			((AbstractModelObject) parent).addChild(this);
		}
	}

	public AbstractModelObject(M model) {
		this(model, null);
	}

	public final M getModel() {
		if (isDisposed()) {
			throw new IllegalStateException(
					"Cannot reference disposed model objects");
		}

		return (M) _model;
	}

	protected AbstractComponentModel getModelInternal() {
		if (isDisposed()) {
			throw new IllegalStateException(
					"Cannot reference disposed model objects");
		}

		return _model;
	}

	/**
	 * Clears model, parent and children. Afterwards getChildren returns an empty list and the
	 * checked accessors throw.
	 */
	protected void dispose() {
		_disposed = true;
		_model = null;
		_parent = null;
		_children = null;
	}

	public final boolean isDisposed() {
		return _disposed;
	}

	protected final void addChild(AbstractModelObject child) {
		if (_children == null) {
			_children = new ArrayList<IModelObject>();
		}

		_children.add(child);
	}

	protected final void removeChild(AbstractModelObject child) {
		assert _children != null : "Trying to remove a child but parent has no children";

		final boolean removed = _children.remove(child);
		assert removed : "Tried to remove a child that was not in the list";
	}

	/**
	 * A disposed object is not contained, and its former model is not asked. Otherwise membership
	 * is checked against getModelObjects only.
	 */
	public final boolean isContainedInModel() {
		return !isDisposed() && _model.getModelObjects().contains(this);
	}

	public Object getUserObject(Object user) {
		if (isDisposed()) {
			throw new IllegalStateException(
					"Cannot reference disposed model objects");
		}

		if (_userObjects == null) {
			return null;
		}

		return _userObjects.get(user);
	}

	public void setUserObject(Object user, Object userObject) {
		if (isDisposed()) {
			throw new IllegalStateException(
					"Cannot reference disposed model objects");
		}

		if (_userObjects == null) {
			_userObjects = new HashMap<Object, Object>();
		}

		_userObjects.put(user, userObject);
	}

	// This value must be null initially, to prevent memory
	// consumption, but must provide a means of storing arbitrary
	// key-value pairs so it can be used by clients such as plugins.
	// Lazy initialization can take care of this.
	private Map _userObjects = null;

	// Package is a good compromise here, and "we are all consenting
	// adults"
	boolean _removalPending;

	protected abstract void update(S struct);

	/**
	 * Indicates if this model object is the one associated with the given
	 * structure.
	 * 
	 * @param struct
	 *            the structure to check for a match
	 * @return {@code true} if this model object represents the same
	 *         corresponding Java construct as the given structure; {@code false}
	 *         otherwise
	 */
	protected abstract boolean isMatch(S struct);

	protected List<ChildUpdateSet> getChildUpdateSets(S struct) {
		return Collections.emptyList();
	}

	protected final AbstractModelObject getParent() {
		return _parent;
	}

	/**
	 * Returns a read-only view. A missing or empty child list gives an empty list.
	 */
	protected List<IModelObject> getChildren() {
		if (_children == null || _children.size() == 0) {
			return Collections.emptyList();
		} else {
			return Collections.unmodifiableList(_children);
		}
	}

	/**
	 * Returning true keeps an unmatched object in the model during a normal update. A forced
	 * removal ignores this.
	 */
	protected boolean vetoRemoval() {
		return false;
	}

	protected final IStatus runRequest(RequestRunner runner) {
		return getModelInternal().runRequest(runner);
	}

	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	/**
	 * A named property value. setValue changes it directly and queues an event. requestSetValue
	 * instead runs a request against the artifact and does not assign the value itself.
	 */
	protected class Attribute<V> {

		public Attribute(String name) {
			_name = name;
		}

		/**
		 * Immediately updates the attribute value without benefit of {@link ISingleEditRequest}.
		 * 
		 * This method should only be called by subclasses when no artifact
		 * changes are necessary (for whatever reason).
		 */
		public Attribute(String name, V value) {
			this(name);
			_value = value;
		}

		/**
		 * Update a corresponding artifact in the context of a running {@link RequestRunner}.
		 * 
		 * This method should be overridden by attributes with update behavior
		 * and called from within a {@link RequestRunner}.
		 * 
		 * @param value the value to set upon the corresponding artifact
		 * @throws ModelEditException
		 *             if the value could not be set for some reason
		 */
		protected void updateArtifact(V value) throws ModelEditException {
			throw new UnsupportedOperationException(
					"This model object attribute does not support updates");
		}

		public final String getName() {
			return _name;
		}

		public final V getValue() {
			return _value;
		}
		
		/**
		 * Validates the value and, if it differs from the current one, runs a
		 * request that sets it on the corresponding artifact.
		 * 
		 * @param value the new value
		 * @return the status of the request, or {@code Status.CANCEL_STATUS}
		 *         if the value is unchanged
		 */
		public final IStatus requestSetValue(V value) {
			// Equal values return CANCEL_STATUS without validating or running a request. An Error
			// validation result throws IllegalArgumentException before any request runs.
			if (!ObjectUtil.areEqual(_value, value)) {
				final ValidationResult<V> validationResult = validate(value);
				if (validationResult.getType() == ValidationResult.Result.Error) {
					throw new IllegalArgumentException(
							validationResult.getMessage() + ": " + value);
				}

				final RequestRunner runner = createUpdateArtifactRequestRunner(value);
				runRequest(runner);
				
				return runner.getStatus();
			}
			
			return Status.CANCEL_STATUS;
		}
		
		/**
		 * Creates a {@link RequestRunner} that updates the corresponding JDT 
		 * artifact that represents this attribute.  
		 * The runner calls {@link Attribute#updateArtifact(Object)} 
		 * to provide that updating behavior in a shiny and consistent wrapper.
		 * @return The {@code RequestRunner} to request via {@code runRequest}.
		 */
		protected RequestRunner createUpdateArtifactRequestRunner(final V value) {
			// Any throwable from building the runner is rethrown unchanged, checked ones included.
			try {
				return new RequestRunner(getModelInternal()) {
					protected void runRequest() throws ModelEditException {
						updateArtifact(value);
					}
				};
			} catch (Throwable t) {
				rethrow(t);
				// just to make compiler happy
				return null;
			}
		}

		/** 
		 * Explicitly set attribute value and queue {@link ModelEvent} indicating the change.
		 */
		public final void setValue(V value) {
			if (!ObjectUtil.areEqual(_value, value)) {
				final V oldVal = _value;
				_value = value;
				_model.queueEvent(new ModelEvent(ModelEvent.Type.Updated,
						AbstractModelObject.this, _name, oldVal, _value));
			}
		}

		/**
		 * By default every value is accepted.
		 */
		public ValidationResult<V> validate(V value) {

			return new ValidationResult<V>(ValidationResult.Result.Ok, null,
					value);
		}

		/**
		 * The unchecked cast to T lets a checked throwable escape without being declared or
		 * wrapped. This method never returns normally.
		 */
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown)
				throws T {
			throw (T) thrown;
		}

		protected final String _name;
		protected V _value;
	}

	AbstractComponentModel _model;
	AbstractModelObject _parent;
	private boolean _disposed;
	private List<IModelObject> _children;

}
