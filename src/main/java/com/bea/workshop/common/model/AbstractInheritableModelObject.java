/*
 * Copies a structure's inherited and overriding flags, source range, declaring type and
 * diagnostics onto this object each time update is called, and exposes them through final getters.
 * Flags, declaring type and diagnostics live in Attributes, whose setValue queues an Updated model
 * event only when the value changes. Start position and length are plain fields, so changes to
 * them raise no event.
 */
package com.bea.workshop.common.model;

import com.bea.workshop.common.model.structure.AbstractStructure;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * An abstract class for model objects that represent inheritable structures.
 */
public abstract class AbstractInheritableModelObject<M extends IComponentModel, S extends AbstractStructure>
		extends AbstractModelObject<M, S> implements IDiagnosticProvider {

	public AbstractInheritableModelObject(M model, IModelObject parent) {
		super(model, parent);
	}

	public AbstractInheritableModelObject(M model) {
		super(model);
	}

	@Override
	protected void update(S struct) {

		_inherited.setValue(struct.isInherited());
		_overriding.setValue(struct.isOverriding());

		ASTNode node = struct.getSourceElement();
		// Without a source node, the previous start and length are kept; before any update that
		// has a node, both stay 0.
		if (node != null) {
			_startPosition = node.getStartPosition();
			_length = node.getLength();
		}

		IType declaringType = struct.getDeclaringType();
		// A structure with no declaring type falls back to the model's artifact, which must be an
		// IType or the cast fails.
		if (declaringType == null) {
			// Assume this type if we don't get one
			Object artifact = getModel().getArtifact();
			assert artifact instanceof IType : "Model objects with declaring types should belong to java-based models";
			declaringType = (IType) artifact;
		}

		_declaringType.setValue(declaringType);

		setDiagnostics(struct.getDiagnostics());
	}

	public final boolean isInherited() {
		// Unboxes the value; both flags start as false, while the declaring type and diagnostics
		// stay null until the first update.
		return _inherited.getValue().booleanValue();
	}

	public final boolean isOverriding() {
		return _overriding.getValue().booleanValue();
	}

	public final IType getDeclaringType() {
		return _declaringType.getValue();
	}

	public final int getStartPosition() {
		return _startPosition;
	}

	public final int getLength() {
		return _length;
	}

	@Override
	public final List<IDiagnostic> getDiagnostics() {
		return _diagnostics.getValue();
	}
	
	public final void setDiagnostics(List<IDiagnostic> markers) {
		// Null is replaced by an empty list, so once update has run, getDiagnostics never returns
		// null.
		if (markers == null) {
			markers = Collections.emptyList();
		}
		_diagnostics.setValue(markers);
	}

	private Attribute<Boolean> _inherited = new Attribute<Boolean>(
			IInheritable.PROP_Inherited, false);
	private Attribute<IType> _declaringType = new Attribute<IType>(
			ISourceReference.PROP_DeclaringType);
	private Attribute<Boolean> _overriding = new Attribute<Boolean>(
			IInheritable.PROP_Overriding, false);
	private Attribute<List<IDiagnostic>> _diagnostics = new Attribute<List<IDiagnostic>>(
			IDiagnosticProvider.PROP_Diagnostics);

	private int _startPosition;
	private int _length;
}
