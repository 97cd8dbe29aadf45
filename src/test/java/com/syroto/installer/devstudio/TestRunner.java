/*
 * Runs as an Equinox application. It finds each class file in the test fragment whose name ends in
 * Test and runs those classes through a JUnit Platform launcher that has only the Jupiter engine.
 * It then prints the failures and a passed/failed count, and returns an exit value.
 */
package com.syroto.installer.devstudio;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Test application of the test fragment: runs every *Test class of the fragment with JUnit 5 on the
 * UI thread inside the Equinox runtime and prints "N passed, N failed".
 */
public class TestRunner implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Creates the default display on this thread before any test runs, so the tests' later
		// Display.getDefault() calls share it.
		Display.getDefault();
		Bundle host = FrameworkUtil.getBundle(TestRunner.class);
		List<DiscoverySelector> selectors = new ArrayList<>();
		// Searches recursively below /com. findEntries can return null when nothing matches, and
		// the loop guard accepts that.
		Enumeration<URL> entries = host.findEntries("/com", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			// Turns an entry path into a class name. For example, "/com/a/BTest.class" loses its
			// leading slash and the 6-character ".class" suffix to give "com/a/BTest", and then
			// becomes "com.a.BTest". Loading through the bundle resolves the fragment's classes.
			selectors.add(DiscoverySelectors.selectClass(host.loadClass(path.substring(1, path.length() - 6).replace('/', '.'))));
		}
		// Automatic registration of engines, filters and listeners is switched off and the Jupiter
		// engine is added by hand, so only the engine and the listener given here take part.
		LauncherConfig config = LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false).enableLauncherDiscoveryListenerAutoRegistration(false)
				.enablePostDiscoveryFilterAutoRegistration(false).enableTestExecutionListenerAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build();
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		LauncherFactory.create(config).execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		// Each failure prints at most 30 stack trace lines.
		summary.printFailuresTo(new PrintWriter(System.out), 30);
		System.out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTestsFailedCount() + " failed");
		// An empty run counts as failed. Exit value 1 is returned unless at least one test was
		// found and nothing failed.
		return summary.getTotalFailureCount() == 0 && summary.getTestsFoundCount() > 0 ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
