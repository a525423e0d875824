/*
 * Holds the methods of one type as MethodObjects. Its adapter follows the type's file contents and
 * its supertype hierarchy, and rebuilds through a MethodStructureBuilder that the adapter owns.
 * Edits are allowed whenever the model is in a valid state; otherwise the superclass decides.
 */
package com.bea.workshop.common.model.example;

import com.bea.workshop.common.model.AbstractComponentModel;
import com.bea.workshop.common.model.AbstractExternalEventAdapter;
import com.bea.workshop.common.model.AbstractStructureBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The example's model: the methods of one Java type, kept current with the
 * type's compilation unit and its superclass. It allows edits while it is in a
 * valid state.
 */
public class MethodModel extends AbstractComponentModel<IType> {

	/**
	 * @param type
	 *            the type whose methods the model holds
	 */
	public MethodModel(IType type) {
		super(type);
	}

	@Override
	protected AbstractExternalEventAdapter createExternalEventAdapter() {
		return new Adapter(this);
	}

	@Override
	public IStatus validateEdit() {
		return isValidState() ? Status.OK_STATUS : super.validateEdit();
	}

	/**
	 * Follows the type's file and supertype hierarchy; builds with a
	 * {@link MethodStructureBuilder}.
	 */
	public static class Adapter extends AbstractExternalEventAdapter<MethodModel> {

		Adapter(MethodModel model) {
			super(model);
			// One builder is made per adapter, here, and is returned on every request for it.
			_builder = new MethodStructureBuilder(model);
		}

		@Override
		public void startListening() {
			IType type = getModel().getArtifact();
			// The cast expects the type to come from a source file in the workspace.
			startListeningToFileContents((IFile) type.getResource());
			try {
				ITypeHierarchy hierarchy = type.newSupertypeHierarchy(null);
				// A change anywhere in the supertype chain reaches the adapter, so inherited
				// methods stay current when a superclass changes.
				hierarchy.addTypeHierarchyChangedListener(new TypeHierarchyListener(this, hierarchy));
			} catch (JavaModelException e) {
				// If the hierarchy cannot be computed, listening does not start, and the failure
				// surfaces as an unchecked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected AbstractStructureBuilder getStructureBuilder() {
			return _builder;
		}

		private final MethodStructureBuilder _builder;
	}
}
