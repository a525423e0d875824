/*
 * Bridges the platform's application entry point to a plain run method. start creates the display
 * and a job, runs the workbench on the calling thread until it closes, and returns the exit code
 * the job stored. The job is scheduled only from postStartup. It waits until the workbench reports
 * running, calls run off the UI thread, and always asks the UI thread to close the workbench.
 */
package com.bea.workshop.common.model.example;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * An application that starts a workbench on the main thread and, once it runs,
 * calls {@link #run(String[])} in a background job, then closes the workbench
 * and exits with the code that run returned (1 if it threw).
 */
public abstract class WorkbenchApplication implements IApplication {

	/**
	 * Does the application's work while the workbench runs.
	 * 
	 * @param args
	 *            the application's arguments
	 * @return the exit code
	 */
	protected abstract int run(String[] args) throws Exception;

	public Object start(IApplicationContext context) throws Exception {
		final String[] args = (String[]) context.getArguments().get(
				IApplicationContext.APPLICATION_ARGS);
		final Display display = PlatformUI.createDisplay();
		final Job job = new Job(getClass().getSimpleName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Polls every 100 ms.
					while (!PlatformUI.isWorkbenchRunning()) {
						Thread.sleep(100);
					}
					System.out.println("Workbench running: " + WorkbenchApplication.this.getClass().getSimpleName() + " starts");
					_exitCode = WorkbenchApplication.this.run(args);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Closing has to happen on the display's thread; it is requested even when run
					// threw, so the workbench loop ends and start can return.
					display.asyncExec(() -> PlatformUI.getWorkbench().close());
				}
				return Status.OK_STATUS;
			}
		};
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "com.bea.workshop.common.model.tests.empty";
			}

			@Override
			public void postStartup() {
				job.schedule();
			}
		});
		// This line is reached only after the workbench has closed, since createAndRunWorkbench
		// blocks until then.
		display.dispose();
		return _exitCode;
	}

	public void stop() {
	}

	/**
	 * The empty perspective the workbench window opens.
	 */
	public static class EmptyPerspective implements IPerspectiveFactory {
		public void createInitialLayout(IPageLayout layout) {
		}
	}

	/**
	 * Written by the job's thread and read by the main thread after the workbench closes; it stays
	 * 1 when run throws.
	 */
	private volatile int _exitCode = 1;
}
