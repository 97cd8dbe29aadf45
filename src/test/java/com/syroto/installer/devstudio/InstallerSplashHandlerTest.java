package com.syroto.installer.devstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

class InstallerSplashHandlerTest {

	@Test
	void splashShowsCopyrightAndBuildIdOfTheProductBundle() {
		Shell shell = new Shell(Display.getDefault());
		try {
			new InstallerSplashHandler().init(shell);
			List<String> texts = new ArrayList<>();
			collectLabels(shell, texts);
			assertEquals(List.of("Copyright(c) Example Corp 2009-2015",
					"Build id: " + Platform.getBundle(Activator.PLUGIN_ID).getHeaders().get("Bundle-Version")), texts);
			assertEquals(Activator.PLUGIN_ID, Platform.getProduct().getDefiningBundle().getSymbolicName());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void everyBundleOfTheRuntimeResolves() {
		List<String> unresolved = new ArrayList<>();
		for (Bundle bundle : FrameworkUtil.getBundle(Activator.class).getBundleContext().getBundles()) {
			if (bundle.getState() == Bundle.INSTALLED) {
				unresolved.add(bundle.getSymbolicName());
			}
		}
		assertEquals(List.of(), unresolved);
	}

	private static void collectLabels(Composite parent, List<String> texts) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				texts.add(((Label) child).getText());
			} else if (child instanceof Composite) {
				collectLabels((Composite) child, texts);
			}
		}
	}
}
