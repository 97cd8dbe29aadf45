package com.syroto.installer.devstudio.postinstallcheck;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallWizardPage;
import com.syroto.installer.devstudio.TestSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class PostInstallCheckModuleTest {

	@Test
	void bypassedVirtualizationCheckIsLoggedAndTheInstallerGoesOn() throws Exception {
		List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		// without the bypass this host gets the error dialog (closed) and the exit: the run then fails
		Thread failRun = new Thread(() -> Runtime.getRuntime().halt(1));
		IInstallWizardPage[][] pages = { {} };
		Platform.addLogListener(listener);
		Runtime.getRuntime().addShutdownHook(failRun);
		try {
			// on the UI thread, as the installer asks for the pages
			TestSupport.runClosingDialogs(() -> {
				Display.getDefault().syncExec(() -> pages[0] = new PostInstallCheckModule().getInstallPages(TestSupport.INSTALL));
				return null;
			});
		} finally {
			Runtime.getRuntime().removeShutdownHook(failRun);
			Platform.removeLogListener(listener);
		}
		assertNull(pages[0]);
		assertTrue(logged.contains("HAV option check bypassed"), logged.toString());
	}
}
