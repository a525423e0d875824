/*
 * Checked exception whose message names the model and both conflicting scheduling rules, thrown
 * for a waiter that would otherwise never finish.
 */
package com.bea.workshop.common.model;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Thrown when waiting for a model's update could never end, because the
 * waiting job holds a scheduling rule that conflicts with the rule of the
 * model's structure builder.
 */
@SuppressWarnings("serial")
public class UpdateBlockedException extends Exception {

	/**
	 * @param model
	 *            the model that was waited for
	 * @param heldRule
	 *            the rule the waiting job holds
	 * @param buildRule
	 *            the rule the structure builder needs
	 */
	public UpdateBlockedException(IComponentModel model,
			ISchedulingRule heldRule, ISchedulingRule buildRule) {
		// Each part prints through its toString, so the rules appear as their own descriptions.
		super("Cannot wait for the update of " + model + ": the current rule "
				+ heldRule + " conflicts with the structure builder's rule "
				+ buildRule);
	}
}
