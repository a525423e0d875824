/*
 * One model change, fixed at construction except for the responding-to-request flag, which the
 * firer may set afterwards. Model-level events carry only a type and a model. Object events take
 * the model from the source, and property events add the property name and the values before and
 * after.
 */
package com.bea.workshop.common.model;

/**
 * An event fired by an {@link IComponentModel} to its {@link IModelListener}s.
 * An event is either about the whole model (update started or finished, valid
 * or invalid state) or about one of its objects (added, removed or updated).
 */
public class ModelEvent {

	/**
	 * The kinds of model events.
	 */
	public enum Type {
		Added, Removed, Updated, ValidState, InvalidState, ModelUpdateStarted, ModelUpdateFinished
	}

	/**
	 * Creates an event about the whole model.
	 * 
	 * @param type
	 *            the kind of event
	 * @param model
	 *            the model the event is about
	 */
	public ModelEvent(Type type, IComponentModel model) {
		_type = type;
		_model = model;
	}

	/**
	 * Creates an event about a model object.
	 * 
	 * @param type
	 *            the kind of event
	 * @param source
	 *            the model object the event is about; its model is kept, so
	 *            the event still names it after the object is disposed
	 */
	public ModelEvent(Type type, IModelObject source) {
		// Delegates with no property, so getProperty returns null and toString shows no change.
		this(type, source, null, null, null);
	}

	/**
	 * Creates an event about a property of a model object.
	 * 
	 * @param type
	 *            the kind of event, usually {@link Type#Updated}
	 * @param source
	 *            the model object whose property changed
	 * @param property
	 *            the name of the property
	 * @param oldValue
	 *            the value before the change
	 * @param newValue
	 *            the value after the change
	 */
	public ModelEvent(Type type, IModelObject source, String property,
			Object oldValue, Object newValue) {
		_type = type;
		_source = source;
		// The source must not be null, since its model is read here.
		_model = source.getModel();
		_property = property;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * @return the kind of event
	 */
	public Type getType() {
		return _type;
	}

	/**
	 * @return the model object the event is about, or {@code null} for an
	 *         event about the whole model
	 */
	public IModelObject getSource() {
		return _source;
	}

	/**
	 * @return the model the event belongs to
	 */
	public IComponentModel getModel() {
		return _model;
	}

	/**
	 * @return the name of the changed property, or {@code null}
	 */
	public String getProperty() {
		return _property;
	}

	/**
	 * @return the value of the property before the change
	 */
	public Object getOldValue() {
		return _oldValue;
	}

	/**
	 * @return the value of the property after the change
	 */
	public Object getNewValue() {
		return _newValue;
	}

	/**
	 * @return whether the event belongs to the update that follows a request
	 *         made through the model
	 */
	public boolean isRespondingToRequest() {
		return _respondingToRequest;
	}

	/**
	 * Marks whether the event belongs to the update that follows a request.
	 */
	public void setRespondingToRequest(boolean respondingToRequest) {
		// Set by whoever fires the event, before delivery, once it is known to belong to the
		// update that follows a request.
		_respondingToRequest = respondingToRequest;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ModelEvent ").append(_type);
		// Model-level events show the model and object events their source; a MethodObject rename
		// reads ModelEvent Updated [enlarge] name: grow -> enlarge.
		sb.append(" [").append(_source != null ? _source : _model).append("]");
		if (_property != null) {
			sb.append(" ").append(_property).append(": ").append(_oldValue)
					.append(" -> ").append(_newValue);
		}
		if (_respondingToRequest) {
			sb.append(" (responding to request)");
		}
		return sb.toString();
	}

	private final Type _type;
	/**
	 * _source and the property fields are not final because the model-level constructor leaves
	 * them unset, at null.
	 */
	private IModelObject _source;
	private final IComponentModel _model;
	private String _property;
	private Object _oldValue;
	private Object _newValue;
	/**
	 * False unless setRespondingToRequest says otherwise.
	 */
	private boolean _respondingToRequest;
}
