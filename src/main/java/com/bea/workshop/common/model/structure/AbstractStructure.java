package com.bea.workshop.common.model.structure;

import com.bea.workshop.common.model.IDiagnostic;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Abstract base class for simple parts of the tree structure used to represent declarative elements
 * of a class. This class contains a reference to the source element and provides support
 * for overriding
 */
public abstract class AbstractStructure {
  
  ASTNode _sourceElement;

  boolean _inherited;
  
  boolean _overriding;
  
  IType _declaringType;
  
  /**
   * Stays null until the first diagnostic is added.
   */
  List<IDiagnostic> _diagnostics;

  /**
   * Constructs a structure with the specified declaring type and source element
   */
  public AbstractStructure(IType declaringType, ASTNode sourceElement) {
    _declaringType = declaringType;
    _sourceElement = sourceElement;
  }  
  
  /**
   * Constructs a structure without declaring type or source element.
   */
  public AbstractStructure() {
  }
  
  /**
   * Returns the source element that was used to create this node.
   */
  public ASTNode getSourceElement() {
    return _sourceElement;
  }

  /**
   * Returns true if this structure was found on a super class
   */
  public boolean isInherited() {
    return _inherited;
  }

  /**
   * Sets the flag indicating that this structure was inherited. 
   */
  public void setInherited() {
    _inherited = true;
    // An inherited structure never counts as overriding, so both flags are never left true
    // together.
    _overriding = false;
  }

  /**
   * Returns true if this structure overrides an inherited structure.
   */
  public boolean isOverriding() {
    return _overriding;
  }

  /**
   * Sets the flag indicating that the structure is overriding an inherited structure. 
   */
  public void setOverriding(boolean overriding) {
    _overriding = overriding;
  }
  
  /** Sets the declaring type */
  public void setDeclaringType(IType declaringType) {
    _declaringType = declaringType;
  }
  
  /** Returns the declaring type */
  public IType getDeclaringType() {
    return _declaringType;
  }
  
  /**
   * Adds diagnostics to the diagnostic list.
   */
  public void addDiagnostics(List<IDiagnostic> diagnostics) {
    if (_diagnostics == null) {
      _diagnostics = new ArrayList<IDiagnostic>();
    }
    // The list is created on first use, so a structure without diagnostics allocates none.
    _diagnostics.addAll(diagnostics);
  }
  
  /**
   * Adds a diagnostic to the diagnostic list.
   */
  public void addDiagnostic(IDiagnostic diagnostic) {
    if (_diagnostics == null) {
      _diagnostics = new ArrayList<IDiagnostic>();
    }
    _diagnostics.add(diagnostic);
  }
  
  /**
   * Removes a diagnostic from the diagnostic list.
   */
  public void removeDiagnostic(IDiagnostic diagnostic) {
    if (_diagnostics != null) {
      _diagnostics.remove(diagnostic);
    }
  }
  
  /**
   * Returns the list of diagnostics for this structure
   */
  public List<IDiagnostic> getDiagnostics() {
    // Returns null when no diagnostic was ever added, otherwise the internal list itself, so
    // changes made by callers affect this structure.
    return _diagnostics;
  }
  
  /**
   * Selects diagnostics that have a source location of (-1, -1)
   */
  protected void addNonSourceDiagnostics(List<IDiagnostic> diags, List<IDiagnostic> results) {
    for (IDiagnostic diag : diags) {
      // Both ends must be -1, meaning the diagnostic has no source location at all.
      if (diag.getSourceStart() == -1 && diag.getSourceEnd() == -1) {
        results.add(diag);
      }
    }
  }
  
  /**
   * By default nothing overrides, so merge adds every inherited element unless a subclass supplies
   * a matching rule.
   */
  public boolean overrides(AbstractStructure other) {
    return false;
  }
}
