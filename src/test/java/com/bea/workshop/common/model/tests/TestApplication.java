/*
 * Serves as the workbench application that discovers test classes in its own bundle and runs them
 * together in one JUnit run. It reports the result through the exit code.
 */
package com.bea.workshop.common.model.tests;

import com.bea.workshop.common.model.example.WorkbenchApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs every *Test class of this bundle (or those whose name holds the first
 * argument) with JUnit 4 while the workbench runs,
 * prints each failure and the closing line "N passed, N failed".
 */
public class TestApplication extends WorkbenchApplication {

	@Override
	protected int run(String[] args) throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Searches the bundle recursively, so test classes in every package are found.
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true);
		for (URL entry : Collections.list(entries)) {
			String path = entry.getPath();
			// The filter matches any part of the entry path, so a package segment works as well as
			// a class name.
			if (args.length > 0 && !path.contains(args[0])) {
				continue;
			}
			// Turns "/a/b/XTest.class" into "a.b.XTest" by dropping the leading slash and the six
			// characters of ".class".
			classes.add(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
		}
		Result result = JUnitCore.runClasses(classes.toArray(new Class[0]));
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
		}
		int failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		// A run in which no tests ran also exits with 1, so a filter that matches nothing counts
		// as failure.
		return failed == 0 && result.getRunCount() > 0 ? 0 : 1;
	}
}
