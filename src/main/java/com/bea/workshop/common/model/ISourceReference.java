/*
 * Exposes a model object's AST node, declaring type and source range; PROP_DeclaringType is built
 * from IInheritable's class name.
 */
package com.bea.workshop.common.model;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;

public interface ISourceReference<T extends ASTNode> extends IInheritable {

	public static final String PROP_DeclaringType = IInheritable.class.getName()
		+ ".DeclaringType.PROP";
	
	public T getASTNode();

	public IType getDeclaringType();

	public int getStartPosition();

	public int getLength();

}
