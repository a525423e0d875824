/*
 * A single shared scheduler for structure build jobs, with no queue of its own.
 */
package com.bea.workshop.common.model;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Schedules the structure build jobs of asynchronous models.
 */
public class StructureBuildManager {

	/**
	 * @return the shared instance
	 */
	public static StructureBuildManager getInstance() {
		return _instance;
	}

	/**
	 * Queues a model's structure build job with the job manager.
	 */
	public void queueStructureBuild(Job structureBuildJob) {
		// The job is scheduled at once; ordering is left to the platform's job manager.
		structureBuildJob.schedule();
	}

	private static final StructureBuildManager _instance = new StructureBuildManager();
}
