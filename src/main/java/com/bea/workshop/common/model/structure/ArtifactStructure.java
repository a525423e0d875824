package com.bea.workshop.common.model.structure;

import com.bea.workshop.common.model.BaseDiagnostic;
import com.bea.workshop.common.model.IDiagnostic;
import com.bea.workshop.common.util.ResourceLoader;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;

/**
 * Abstract class which can define the absence of an artifact. Provides handling for a
 * validation diagnostic when the artifact is not found
 */
public abstract class ArtifactStructure extends AbstractStructure {
  
  static private ResourceLoader _resourceLoader = new ResourceLoader(ArtifactStructure.class);
  
  private boolean _artifactExists;
  
  private IDiagnostic _artifactDiagnostic;

  public ArtifactStructure(IType declaringType, ASTNode astNode, boolean artifactExists) {
    super(declaringType, astNode);
    // Goes through the setter, like the other constructor, so a false value adds the not-found
    // diagnostic.
    setArtifactExists(artifactExists);
  }
  
  public ArtifactStructure(boolean artifactExists) {
    // Goes through the setter so a false value adds the not-found diagnostic. The overridable
    // message and level methods then run before subclass fields are initialized.
    setArtifactExists(artifactExists);
  }

  /** 
   * @return <code>true</code>if the artifact was found
   */
  public final boolean artifactExists() {
    return _artifactExists;
  }
  
  /**
   * Set to true when the artifact exists. When false, a not-found diagnostic is added.
   */
  public final void setArtifactExists(boolean exists) { 
    _artifactExists = exists;
    if (_artifactExists && _artifactDiagnostic != null) {
      removeDiagnostic(_artifactDiagnostic);
      _artifactDiagnostic = null;
    } else if (!_artifactExists) {
      // The previous diagnostic is replaced rather than kept, so repeated false calls leave
      // exactly one not-found diagnostic.
      if (_artifactDiagnostic != null) {
        removeDiagnostic(_artifactDiagnostic);
        _artifactDiagnostic = null;
      }
      _artifactDiagnostic = new BaseDiagnostic(getArtifactNotFoundLevel(), getArtifactNotFoundMessage());
      addDiagnostic(_artifactDiagnostic);
    }
  }
  
  /** 
   * Override to provide a custom diagnostic message. Used when the artifact is
   * not available. Default provides a generic message from the resource bundle.
   * 
   * @return Message text. 
   */
  protected String getArtifactNotFoundMessage() {
    // Looks up the "artifact-not-found" resource with no message arguments.
    return _resourceLoader.resource("artifact-not-found", new Object[0]);
  }
  
  /**
   * @return Warning if not overridden.
   */
  protected IDiagnostic.Level getArtifactNotFoundLevel() {
    return IDiagnostic.Level.Warning;
  }  
}
