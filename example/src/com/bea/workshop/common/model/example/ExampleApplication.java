/*
 * Drives the model end to end from a background job. run builds a workspace project from the given
 * folder, opens the type's file buffer, starts a MethodModel and waits for its first update before
 * printing. Each oldName=newName argument then goes to rename, which finds the method, registers a
 * listener that logs every event and releases a latch on ModelUpdateFinished, makes the request
 * and waits for that update. printMethods reads the model under its read lock, once after the
 * first update and again after each rename.
 */
package com.bea.workshop.common.model.example;

import com.bea.workshop.common.model.IDiagnostic;
import com.bea.workshop.common.model.IModelListener;
import com.bea.workshop.common.model.JavaDiagnostic;
import com.bea.workshop.common.model.ModelEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

/**
 * The example: {@code ./start example DIR TYPE [oldName=newName ...]} copies
 * the .java files under DIR into a Java project, keeps a {@link MethodModel}
 * of TYPE, prints its methods, then renames methods through the model and
 * prints the events of each update and the methods again.
 */
public class ExampleApplication extends WorkbenchApplication {

	@Override
	protected int run(String[] args) throws Exception {
		IJavaProject project = createJavaProject("example");
		// The files land on disk in the project's folder, outside the workspace API, so the
		// refresh that follows is what turns them into resources the Java model can find.
		copy(Paths.get(args[0]), project.getProject().getLocation().toFile().toPath());
		project.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		// The second argument is a fully qualified name, such as shapes.Circle for the sample
		// folder; a name with no source in the project gives null.
		IType type = project.findType(args[1]);
		if (type == null) {
			System.out.println("No type " + args[1]);
			return 1;
		}
		// The file is open, as in an editor, so renames stay unsaved in its buffer.
		FileBuffers.getTextFileBufferManager().connect(type.getResource().getFullPath(), LocationKind.IFILE, null);
		MethodModel model = new MethodModel(type);
		model.activateEventAdapter();
		// The wait gives up after 30000 ms, and the run then ends with exit code 1.
		if (!model.waitForInitialUpdate(30000, false, null)) {
			System.out.println("The model was not updated");
			return 1;
		}
		printMethods(model);
		for (int i = 2; i < args.length; i++) {
			// For grow=enlarge, oldName is grow and newName is enlarge; a=b=c splits at the first
			// '=' into a and b=c, and an argument without '=' makes substring throw, which fails
			// the whole run.
			String oldName = args[i].substring(0, args[i].indexOf('='));
			String newName = args[i].substring(oldName.length() + 1);
			System.out.println("\nRename " + oldName + " to '" + newName + "'");
			rename(model, oldName, newName);
		}
		return 0;
	}

	/**
	 * Creates a Java project of the workspace whose root is its source folder.
	 */
	public static IJavaProject createJavaProject(String name) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// The new project gets the Java nature as its only nature.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject javaProject = JavaCore.create(project);
		// The project folder itself is the only source entry, so copied package folders such as
		// shapes sit directly under the project; class output goes to its bin folder.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath()) },
				project.getFullPath().append("bin"), null);
		return javaProject;
	}

	/** Copies the .java files under dir, with their package folders, into the folder to. */
	private static void copy(Path dir, Path to) throws Exception {
		// Files.walk visits dir and everything below it; try-with-resources closes the stream and
		// releases its directory handles.
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				// For dir /in and file /in/shapes/Circle.java, the copy goes to
				// to/shapes/Circle.java.
				Path copy = to.resolve(dir.relativize(file).toString());
				Files.createDirectories(copy.getParent());
				// Without copy options, an existing target makes Files.copy throw
				// FileAlreadyExistsException.
				Files.copy(file, copy);
			}
		}
	}

	private static void rename(MethodModel model, String oldName, String newName) throws Exception {
		MethodObject method = null;
		// The last method with that name wins, so among overloads only one is renamed.
		for (MethodObject m : model.getModelObjectsByClass(MethodObject.class)) {
			if (m.getName().equals(oldName)) {
				method = m;
			}
		}
		if (method == null) {
			System.out.println("  no method " + oldName);
			return;
		}
		final CountDownLatch finished = new CountDownLatch(1);
		IModelListener listener = new IModelListener() {
			public void modelChanged(ModelEvent event) {
				// Prints one line per event: its type, its source object if any, a property change
				// as old -> new, and a note when the event belongs to the update the request
				// caused.
				System.out.println("  event " + event.getType() + " " + (event.getSource() != null ? event.getSource() : "")
						+ (event.getProperty() != null ? " " + event.getProperty() + ": " + show(event.getOldValue())
								+ " -> " + show(event.getNewValue()) : "")
						+ (event.isRespondingToRequest() ? " (responds to the request)" : ""));
				// Only the end of an update releases the wait, so every event of that update is
				// printed before the methods are listed again.
				if (event.getType() == ModelEvent.Type.ModelUpdateFinished) {
					finished.countDown();
				}
			}
		};
		// The listener is registered before the request, so no event of the update it causes is
		// missed.
		model.addListener(listener);
		try {
			try {
				// A name refused by validation throws instead of returning a status.
				System.out.println("  status: " + method.requestSetName(newName));
			} catch (IllegalArgumentException e) {
				System.out.println("  refused: " + e.getMessage());
				// The finally block still removes the listener on this early return.
				return;
			}
			// The wait lasts at most 10 seconds; if no update follows, the methods are printed as
			// they stand.
			if (!finished.await(10, TimeUnit.SECONDS)) {
				System.out.println("  no update followed");
			}
		} finally {
			model.removeListener(listener);
		}
		printMethods(model);
	}

	private static void printMethods(MethodModel model) {
		// The lock is held through the loop, so objects, names and diagnostics come from one model
		// state; it is released in finally even if printing throws.
		model.takeReadLock();
		try {
			System.out.println("Methods of " + model.getArtifact().getFullyQualifiedName() + ":");
			for (MethodObject m : model.getModelObjectsByClass(MethodObject.class)) {
				System.out.println("  " + m.getName() + "()" + (m.isInherited() ? " inherited" : "")
						+ (m.isOverriding() ? " overriding" : "") + ", declared in "
						+ m.getDeclaringType().getFullyQualifiedName());
				for (IDiagnostic d : m.getDiagnostics()) {
					System.out.println("    " + d.getLevel() + ": " + d.getMessage()
							+ (((JavaDiagnostic) d).isSyntaxError() ? " (syntax error)" : ""));
				}
			}
		} finally {
			model.releaseReadLock();
		}
	}

	private static String show(Object value) {
		// Types, such as a declaring type carried by an event, print by fully qualified name;
		// other values go through String.valueOf, so null prints as null.
		return value instanceof IType ? ((IType) value).getFullyQualifiedName() : String.valueOf(value);
	}
}
