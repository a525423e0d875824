/*
 * A model object for one method, refreshed from each build's MethodStructure. update copies the
 * name and the offset of the name in the text that was parsed, and isMatch pairs an existing
 * object with a new structure of the same name. A rename goes through the _name attribute, which
 * validates the name as a Java method name and then writes it over the old one in the declaring
 * file's open buffer. The next build then reads the new name back.
 */
package com.bea.workshop.common.model.example;

import com.bea.workshop.common.model.AbstractInheritableModelObject;
import com.bea.workshop.common.model.ModelEditException;
import com.bea.workshop.common.model.ValidationResult;
import com.bea.workshop.common.model.example.MethodStructureBuilder.MethodStructure;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jface.text.BadLocationException;

/**
 * A method of the model's type, or one it inherits. Its name can be changed
 * through the model: the declaration is renamed in the open file buffer.
 */
public class MethodObject extends AbstractInheritableModelObject<MethodModel, MethodStructure> {

	/**
	 * The property of the name in Updated events.
	 */
	public static final String PROP_Name = "name";

	MethodObject(MethodModel model, MethodStructure structure) {
		super(model);
		update(structure);
	}

	@Override
	protected void update(MethodStructure structure) {
		super.update(structure);
		_name.setValue(structure.getName());
		// The offset comes from parsing the buffer text at build time, so it is right only until
		// that text changes; the rebuild after an edit refreshes it.
		_nameStart = ((MethodDeclaration) structure.getSourceElement()).getName().getStartPosition();
	}

	@Override
	protected boolean isMatch(MethodStructure structure) {
		// Because matching uses the name alone, two overloads look alike here.
		return structure.getName().equals(getName());
	}

	/**
	 * @return the method's name
	 */
	public String getName() {
		return _name.getValue();
	}

	/**
	 * Renames the method in its file's open buffer, through the model.
	 * 
	 * @return the request's status, or CANCEL_STATUS for the same name
	 * @throws IllegalArgumentException
	 *             when the name is not a valid method name
	 */
	public IStatus requestSetName(String name) {
		return _name.requestSetValue(name);
	}

	@Override
	public String toString() {
		return _name.getValue();
	}

	private final Attribute<String> _name = new Attribute<String>(PROP_Name) {

		@Override
		public ValidationResult<String> validate(String value) {
			// Names are checked at the Java 17 source and compliance level; warnings pass, and
			// only an ERROR severity refuses the value.
			IStatus status = JavaConventions.validateMethodName(value, JavaCore.VERSION_17, JavaCore.VERSION_17);
			return new ValidationResult<String>(status.getSeverity() == IStatus.ERROR ? ValidationResult.Result.Error
					: ValidationResult.Result.Ok, status.getMessage(), value);
		}

		@Override
		protected void updateArtifact(String value) throws ModelEditException {
			// The declaring type's file is the one looked up, so renaming an inherited method
			// needs the superclass's file open as well.
			ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(
					getDeclaringType().getResource().getFullPath(), LocationKind.IFILE);
			if (buffer == null) {
				throw new ModelEditException("The file of " + getDeclaringType().getElementName() + " is not open");
			}
			try {
				// getName still gives the old name here, so for grow at offset 120 the call is
				// replace(120, 4, "enlarge").
				buffer.getDocument().replace(_nameStart, MethodObject.this.getName().length(), value);
			} catch (BadLocationException e) {
				throw new ModelEditException(e);
			}
		}
	};

	private int _nameStart;
}
