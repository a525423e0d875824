package com.bea.workshop.common.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A class that manages the process of updating any IComponentModel.
 * 
 * The class matches the current model objects against the current
 * structures, creating, updating and removing model objects as needed.
 */
public class BaseModelUpdater<T extends AbstractComponentModel> {

	/**
	 * Construct a new model updater object for the given model.
	 * 
	 * @param model
	 *            the model to update
	 */
	public BaseModelUpdater(T model) {
		assert (model != null);
		_model = model;
	}

	protected T getModel() {
		return _model;
	}

	/**
	 * Update the model represented by this updater.
	 * 
	 * @param structureRoot
	 *            the model structure to use to update this model
	 */
	// FIXME: Use an interface to prevent most client code from modifying
	// structure builder code
	final void updateModel(ModelStructureRoot structureRoot,
			IProgressMonitor monitor) {

		_model.setReadOnly(structureRoot.isReadOnly());

		// Every current object starts as a removal candidate. Matched objects are taken off this
		// list during the update.
		_removalCandidates = _model.getModelObjects();

		boolean fatalError = !structureRoot.isValidState();
		// Valid to invalid removes everything with force. A valid structure updates normally.
		// Still invalid only reports WORK_UNITS.
		if (_model.isValidState() && fatalError) {
			// If we transition from valid to invalid, don't bother
			// updating the tree and dispose it all.
			_model.setValidState(false);
			removeRemainingObjects(true, monitor);

			// Together with the unit from removeRemainingObjects this reports 2, matching
			// WORK_UNITS.
			monitor.worked(1);
		} else if (!fatalError) {
			if (!_model.isValidState()) {
				// We're moving from invalid to valid; update model state
				_model.setValidState(true);
			}

			updateModelInternal(structureRoot.getUpdateSets(), monitor);
		} else {
			// Still invalid; nothing to update
			monitor.worked(WORK_UNITS);
		}

		_model.setHasBeenUpdated();

		_removalCandidates = null;
	}

	/**
	 * Does the full updating of structures and objects.
	 * 
	 * Updates the model objects for the given update sets, including the
	 * child update sets found along the way, and then removes the objects
	 * that were not matched.
	 */
	protected void updateModelInternal(List<ChildUpdateSet> updateSets,
			IProgressMonitor monitor) {

		updateModelObjects(updateSets, monitor);
		removeRemainingObjects(false, monitor);
	}

	/**
	 * Removes the remaining model objects that weren't matched in the update.
	 */
	protected final void removeRemainingObjects(boolean force,
			IProgressMonitor monitor) {
		// Model objects are added as children are found, so that we
		// remove children before their parents
		List<AbstractModelObject> sorted = new ArrayList<AbstractModelObject>(
				_removalCandidates.size());

		// Breadth-first walk that pushes each candidate to the front, so descendants end up before
		// ancestors. For example, parent A with child B gives [B, A].
		List<AbstractModelObject> all = _model.getTopLevelObjects();
		for (int i = 0; i < all.size(); ++i) {
			AbstractModelObject obj = all.get(i);
			if (_removalCandidates.contains(obj)) {
				sorted.add(0, obj); // Add to the front
			}

			all.addAll(obj.getChildren());
		}

		for (AbstractModelObject obj : sorted) {
			assert obj.getChildren().size() == 0 : "Object being removed still has children: "
					+ obj;

			// A forced removal ignores vetoRemoval.
			if (!force && obj.vetoRemoval()) {
				continue;
			}

			_model.removeObject(obj);
		}

		monitor.worked(1);
	}

	protected final void updateModelObjects(
			List<ChildUpdateSet> updateSets, IProgressMonitor monitor) {
		// The list grows while iterating, because each object appends its child update sets. The
		// index loop handles those in the same pass.
		for (int i = 0; i < updateSets.size(); ++i) {
			ChildUpdateSet updateSet = updateSets.get(i);
			updateModelObjects(updateSet, updateSets);
		}

		monitor.worked(1);
	}

	protected final <M extends AbstractModelObject<T,U>,U> void updateModelObjects(
			ChildUpdateSet<M,T,U> updateSet, List<ChildUpdateSet> updateSets) {

		List<U> structures = updateSet.getChildStructures();
		
		if (structures == null || structures.size() == 0) {
			return;
		}
		
		List<M> existing = updateSet.getCurrentChildren();
		IModelObjectFactory<M,T,U> factory = updateSet.getFactory();

		for (U struct : structures) {

			// The first object whose isMatch accepts the structure is reused. Otherwise the
			// factory creates one, which is added to the model and was never a removal candidate.
			AbstractModelObject<T,U> modelObject = findMatch(struct, existing);

			if (modelObject != null) {
				modelObject.update(struct);
				_removalCandidates.remove(modelObject);
			} else {
				modelObject = factory.create(_model, struct);
				_model.addObject(modelObject);
			}

			updateSets.addAll(modelObject.getChildUpdateSets(struct));
		}
	}

	/**
	 * Attempts to match the given structure to one of the given model objects,
	 * using each model object's {@code isMatch} method.
	 * 
	 * @param struct
	 *            the struct to match against
	 * @param modelObjects
	 *            the existing model objects
	 * @return the existing model object that matches {@code struct}, or
	 *         {@code null} if there is none
	 */
	protected final <M extends AbstractModelObject<T,U>,U> AbstractModelObject<T,U> findMatch(
			U struct, List<M> modelObjects) {

		for (AbstractModelObject<T,U> mo : modelObjects) {
			if (mo.isMatch(struct)) {
				return mo;
			}
		}

		return null;
	}

	public static <T> List<T> castToModelObjectList(List other, Class<T> clazz) {
		// Returns the same list instance. No element is checked or copied.
		return other;
	}

	/**
	 * This is here mostly for tests and should not be used by subclasses.
	 */
	protected void addModelObject(AbstractModelObject obj) {
		_model.addObject(obj);
	}

	/**
	 * This is here mostly for tests and should not be used by subclasses.
	 */
	protected void removeModelObject(AbstractModelObject obj) {
		_model.removeObject(obj);
	}

	private T _model;
	private List<AbstractModelObject> _removalCandidates;

	private static final int WORK_UNITS = 2;
}
