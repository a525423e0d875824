package com.bea.workshop.common.model.structure;

import java.util.List;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Abstract structure which can be merged into another tree of the same type. Contains methods to handle
 * support inheritance and overriding
 */
public abstract class AbstractMergeableStructure extends AbstractStructure {
  
  /** Create structure with specified declaring type and source element */
  protected AbstractMergeableStructure(IType declaringType, ASTNode sourceElement) {
    super(declaringType, sourceElement);
  }

  protected AbstractMergeableStructure() {
  }
  
  /** Merge the other structure into this structure */
  abstract public void merge(AbstractMergeableStructure other);

  /** Generic merge routine */
  protected <T extends AbstractStructure> void merge(List<T> locals, List<T> others) {
    // A null list of others leaves this structure unchanged, but locals must be non-null whenever
    // others has elements.
    if (others == null) {
      return;
    }
    for (T other : others) {
      T local = findOverriding(other, locals);
      if (local == null) {
        // The inherited element is added to locals as the same object, and is marked inherited,
        // which also clears its overriding flag.
        other.setInherited();
        locals.add(other);
      } else {
        // The matched inherited element is not added, so only the local version stays in the list.
        local.setOverriding(true);
      }
    }
  }

  /** Find a local structure that overrides the specified structure. Returns null if not found */
  protected <T extends AbstractStructure> T findOverriding(T other, List<T> locals) {
    // The first local that overrides wins, so the order of locals decides which one is flagged.
    for (T local : locals) {
      if (local.overrides(other)) {
        return local;
      }
    }
    return null;
  }
}
