package com.syroto.installer.devstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class InstallerSplashHandlerTest {

	@Test
	void splashShowsCopyrightAndBuildIdOfTheProductBundle() {
		Shell shell = new Shell(Display.getDefault());
		try {
			new InstallerSplashHandler().init(shell);
			List<String> texts = new ArrayList<>();
			TestSupport.collectLabels(shell, texts);
			assertEquals(List.of("Copyright(c) Example Corp 2009-2015",
					"Build id: " + Platform.getBundle(Activator.PLUGIN_ID).getHeaders().get("Bundle-Version")), texts);
			assertEquals(Activator.PLUGIN_ID, Platform.getProduct().getDefiningBundle().getSymbolicName());
		} finally {
			// Disposing in finally leaves no shell open when an assertion fails.
			shell.dispose();
		}
	}
}
