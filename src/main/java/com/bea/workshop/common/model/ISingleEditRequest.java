package com.bea.workshop.common.model;

import org.eclipse.core.runtime.IStatus;

/**
 * Interface implemented by classes that can update model objects.
 */
public interface ISingleEditRequest {
    IStatus runRequest() throws ModelEditException;
}
