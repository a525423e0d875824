/*
 * Turns the current text of a type's file into the structures of one model update. build parses
 * the model's own type; when its superclass also has source, build parses that too and merges
 * those methods into the same list. The list then goes into a ChildUpdateSet with the model's
 * existing MethodObjects, from which the updater makes, updates or removes objects. A missing
 * file, a missing declaration or a CoreException marks the root invalid instead. Text comes from
 * the open buffer when there is one, so unsaved edits are built.
 */
package com.bea.workshop.common.model.example;

import com.bea.workshop.common.model.AbstractStructureBuilder;
import com.bea.workshop.common.model.ChildUpdateSet;
import com.bea.workshop.common.model.JavaDiagnosticSet;
import com.bea.workshop.common.model.ModelStructureRoot;
import com.bea.workshop.common.model.structure.AbstractMergeableStructure;
import com.bea.workshop.common.model.structure.AbstractStructure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Builds one {@link MethodStructure} per method of the model's type from the
 * current text of its compilation unit, and merges in the methods of its
 * superclass when the superclass's source is in the project.
 */
public class MethodStructureBuilder extends AbstractStructureBuilder {

	MethodStructureBuilder(MethodModel model) {
		_model = model;
	}

	@Override
	public void build(ModelStructureRoot root, IProgressMonitor monitor) {
		IType type = _model.getArtifact();
		try {
			// A null declaring type marks the type's own methods, as opposed to inherited ones.
			List<MethodStructure> methods = methods(type, null);
			if (methods == null) {
				root.setValidState(false);
				return;
			}
			IType superclass = type.newSupertypeHierarchy(monitor).getSuperclass(type);
			// A superclass without source, such as one from a jar, has no compilation unit and is
			// not merged.
			if (superclass != null && superclass.getCompilationUnit() != null) {
				List<MethodStructure> inherited = methods(superclass, superclass);
				// TypeStructure wraps this very list, so whatever the merge puts into it is in
				// methods when the update set is made below.
				new TypeStructure(methods).merge(new TypeStructure(inherited));
			}
			// MethodObject::new creates objects for structures that match no existing object.
			root.getUpdateSets().add(new ChildUpdateSet<MethodObject, MethodModel, MethodStructure>(
					_model.getModelObjectsByClass(MethodObject.class), methods, MethodObject::new));
		} catch (CoreException e) {
			root.setValidState(false);
		}
	}

	/**
	 * @return the methods of the type, each with the diagnostics inside it, or
	 *         {@code null} when its file or declaration is missing
	 */
	private static List<MethodStructure> methods(IType type, IType declaringType) throws CoreException {
		IFile file = (IFile) type.getResource();
		if (file == null || !file.exists()) {
			return null;
		}
		// The parser gets plain text and no project, so it yields syntax only, with no bindings,
		// and its parse problems feed the diagnostics.
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setSource(text(file).toCharArray());
		CompilationUnit cu = (CompilationUnit) parser.createAST(null);
		JavaDiagnosticSet diagnostics = new JavaDiagnosticSet(cu);
		for (Object declaration : cu.types()) {
			// Only top-level types are searched, by simple name; a nested type finds no
			// declaration and yields null.
			if (declaration instanceof TypeDeclaration typeDeclaration
					&& typeDeclaration.getName().getIdentifier().equals(type.getElementName())) {
				List<MethodStructure> methods = new ArrayList<MethodStructure>();
				// getMethods includes constructors, which appear as methods named after the type.
				for (MethodDeclaration method : typeDeclaration.getMethods()) {
					MethodStructure structure = new MethodStructure(declaringType, method);
					// Each method keeps only the diagnostics that fall inside its declaration.
					structure.addDiagnostics(diagnostics.getDiagnostics(method));
					methods.add(structure);
				}
				return methods;
			}
		}
		return null;
	}

	/**
	 * @return the text of the file's buffer while one is open, else of the file
	 */
	static String text(IFile file) throws CoreException {
		ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager().getTextFileBuffer(file.getFullPath(),
				LocationKind.IFILE);
		if (buffer != null) {
			// The buffer's text includes edits not yet saved, which is how a rename made through
			// the model reaches the next build.
			return buffer.getDocument().get();
		}
		try (InputStream in = file.getContents()) {
			// The bytes are decoded with the file's own charset.
			return new String(in.readAllBytes(), file.getCharset());
		} catch (IOException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
	}

	/**
	 * A method, matched to an inherited one by its name.
	 */
	public static class MethodStructure extends AbstractMergeableStructure {

		MethodStructure(IType declaringType, MethodDeclaration method) {
			super(declaringType, method);
		}

		/**
		 * @return the method's name
		 */
		public String getName() {
			return ((MethodDeclaration) getSourceElement()).getName().getIdentifier();
		}

		@Override
		public boolean overrides(AbstractStructure other) {
			// Only names are compared: with Circle and Shape, Circle.area() overrides
			// Shape.area(), and a moveBy with other parameters would override Shape.moveBy(int,
			// int).
			return other instanceof MethodStructure && ((MethodStructure) other).getName().equals(getName());
		}

		@Override
		public void merge(AbstractMergeableStructure other) {
		}
	}

	/**
	 * The methods of a type, which take in those of another type.
	 */
	static class TypeStructure extends AbstractMergeableStructure {

		TypeStructure(List<MethodStructure> methods) {
			_methods = methods;
		}

		@Override
		public void merge(AbstractMergeableStructure other) {
			// The other structure must be a TypeStructure; anything else throws
			// ClassCastException.
			merge(_methods, ((TypeStructure) other)._methods);
		}

		private final List<MethodStructure> _methods;
	}

	private final MethodModel _model;
}
