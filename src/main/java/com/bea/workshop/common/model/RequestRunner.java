/*
 * Wraps one artifact edit in the model's edit protocol. run checks validateEdit, then brackets
 * runRequest between startEdit and endEdit, with setRequestMade called first, and turns a
 * ModelEditException into an ERROR status. Callers run it, then read getStatus.
 */
package com.bea.workshop.common.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs one edit of a model's artifact: the model validates the edit, the edit
 * is framed by {@link AbstractComponentModel#startEdit()} and
 * {@link AbstractComponentModel#endEdit()}, and the update that follows is
 * marked as responding to the request. Subclasses implement
 * {@link #runRequest()}.
 */
public abstract class RequestRunner implements Runnable {

	/**
	 * @param model
	 *            the model whose artifact is edited
	 */
	public RequestRunner(AbstractComponentModel model) {
		_model = model;
	}

	/**
	 * Makes the edit, if the model allows it. The outcome is read with
	 * {@link #getStatus()}.
	 */
	public void run() {
		IStatus status = _model.validateEdit();
		// A refused edit keeps the model's status and never reaches startEdit.
		if (!status.isOK()) {
			setStatus(status);
			return;
		}
		try {
			_model.startEdit();
			try {
				_model.setRequestMade();
				runRequest();
			} finally {
				// endEdit runs even when runRequest throws, so an edit that was started is always
				// ended.
				_model.endEdit();
			}
		} catch (ModelEditException e) {
			// The plug-in must be started here, since its bundle's symbolic name becomes the
			// status's plug-in id.
			setStatus(new Status(IStatus.ERROR, CommonModelPlugin.getDefault()
					.getBundle().getSymbolicName(), e.getMessage(), e));
		}
	}

	/**
	 * Edits the artifact.
	 * 
	 * @throws ModelEditException
	 *             if the edit could not be made
	 */
	protected abstract void runRequest() throws ModelEditException;

	/**
	 * @return the status of the edit: OK unless the request set another one
	 */
	public IStatus getStatus() {
		return _status;
	}

	protected void setStatus(IStatus status) {
		_status = status;
	}

	private final AbstractComponentModel _model;
	private IStatus _status = Status.OK_STATUS;
}
