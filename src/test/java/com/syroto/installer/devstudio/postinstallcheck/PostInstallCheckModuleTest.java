/*
 * Tests how the post-install check builds its pages. With the bypass flag set, the log records
 * that the check was skipped. With the flag cleared, a host other than Windows shows no dialog,
 * and the last call returns null pages.
 */
package com.syroto.installer.devstudio.postinstallcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallWizardPage;
import com.syroto.installer.devstudio.TestSupport;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostInstallCheckModuleTest {

	@Test
	void bypassedCheckIsLoggedAndHostsOtherThanWindowsAreNotChecked(@TempDir Path dir) throws Throwable {
		List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		// an exit after the error dialog (closed) fails the run
		Thread failRun = new Thread(() -> Runtime.getRuntime().halt(1));
		IInstallWizardPage[][] pages = { {} };
		Platform.addLogListener(listener);
		Runtime.getRuntime().addShutdownHook(failRun);
		// on the UI thread, as the installer asks for the pages
		Callable<?> getPages = () -> {
			// The module is built and asked for its pages inside syncExec, while runClosingDialogs
			// keeps the UI thread dispatching and closing dialogs.
			Display.getDefault().syncExec(() -> pages[0] = new PostInstallCheckModule().getInstallPages(TestSupport.INSTALL));
			return null;
		};
		try {
			TestSupport.runClosingDialogs(getPages);
			assertTrue(logged.contains("HAV option check bypassed"), logged.toString());
			// not bypassed: a host other than Windows has nothing to check, so no error dialog and no exit
			Field detected = PostInstallCheckModule.class.getDeclaredField("HAVoptionDetected");
			detected.setAccessible(true);
			detected.set(null, false);
			// The description gives a local vbox.url only for this call.
			TestSupport.withDescription(dir, "vbox.url=file:vbox/vbox-installer.sh",
					() -> assertEquals(List.of(), TestSupport.runClosingDialogs(getPages)));
		} finally {
			Runtime.getRuntime().removeShutdownHook(failRun);
			Platform.removeLogListener(listener);
		}
		assertNull(pages[0]);
	}
}
