/*
 * Collects one build's output: a mutable list of update sets plus validity and read-only flags,
 * all set by the builder and read afterwards. dispose empties the list and records that it
 * happened, so an abandoned build can be told apart.
 */
package com.bea.workshop.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of the structures that an {@link AbstractStructureBuilder} builds
 * for one model update. The builder adds a {@link ChildUpdateSet} for each
 * group of top-level structures; the {@link BaseModelUpdater} reads them (and
 * appends the child sets it finds) to create, update and remove model objects.
 */
public class ModelStructureRoot {

	/**
	 * @return the live list of update sets; builders add to it
	 */
	public List<ChildUpdateSet> getUpdateSets() {
		// This is not a copy: adding to the returned list changes the root.
		return _updateSets;
	}

	/**
	 * @return whether the artifact was in a state the model can be built from;
	 *         {@code true} unless the builder said otherwise
	 */
	public boolean isValidState() {
		return _validState;
	}

	/**
	 * Marks whether the artifact was in a state the model can be built from.
	 * An invalid root makes the update remove every model object.
	 */
	public void setValidState(boolean validState) {
		_validState = validState;
	}

	/**
	 * @return whether the artifact is read-only
	 */
	public boolean isReadOnly() {
		return _readOnly;
	}

	/**
	 * Marks whether the artifact is read-only; the model takes this flag.
	 */
	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	/**
	 * Releases the update sets once the update is done or abandoned.
	 */
	public void dispose() {
		// The sets are cleared first, so a disposed root holds none even if it is still read.
		_updateSets.clear();
		_disposed = true;
	}

	/**
	 * @return whether {@link #dispose()} was called
	 */
	public boolean isDisposed() {
		return _disposed;
	}

	private final List<ChildUpdateSet> _updateSets = new ArrayList<ChildUpdateSet>();
	private boolean _validState = true;
	private boolean _readOnly;
	private boolean _disposed;
}
