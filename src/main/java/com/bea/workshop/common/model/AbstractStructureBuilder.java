package com.bea.workshop.common.model;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Responsible for running all of the code necessary to build a model structure
 * for a particular artifact.
 */
public abstract class AbstractStructureBuilder {

	/**
	 * Run the necessary code to build a model structure.
	 * 
	 * Should respect both the monitor and a scheduling rule if appropriate.
	 * 
	 * @param root
	 *            the structure root to build
	 * @param monitor
	 *            the progress monitor to use while building
	 */
	public abstract void build(ModelStructureRoot root, IProgressMonitor monitor);

	/**
	 * Gets the scheduling rule to lock on during the build process.
	 * 
	 * @return the scheduling rule, or {@code null} if there is none
	 */
	public ISchedulingRule getRule() {
		// Null means the build takes no scheduling rule.
		return null;
	}

	/**
	 * Returns an indication to the model updater about how much progress the
	 * build will report to the progress monitor.
	 * 
	 * If {@code 0}, this builder reports no progress and the updater will
	 * provide it for you (and also for the actual model update work that will
	 * follow). If this method returns a nonzero number, the builder will be
	 * responsible for reporting a number that will account <b>for all work
	 * associated with the update</b>; the updater will not provide any progress
	 * on its own in this case.
	 * 
	 * @return the number of units of work that this builder reports
	 */
	public int getWorkUnits() {
		// Zero leaves progress reporting to the updater. A nonzero value makes the builder account
		// for all update work.
		return 0;
	}
}
