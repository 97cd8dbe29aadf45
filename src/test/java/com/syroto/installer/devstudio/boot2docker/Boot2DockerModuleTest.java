/*
 * Checks that the boot2docker module offers an install action only when its property is true. It
 * then runs that action with dialogs closed automatically and expects no dialog and three recorded
 * flags set to true.
 */
package com.syroto.installer.devstudio.boot2docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.internal.installer.InstallData;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.utils.InstallerUtils;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Boot2DockerModuleTest {

	@TempDir
	Path dir;

	@Test
	void actionOnlyWhenRequestedInstallsFromTheLocalInstaller() throws Exception {
		InstallData data = new InstallData();
		Boot2DockerModule module = new Boot2DockerModule();
		// Both a missing property and a false property give no action.
		assertEquals(0, module.getInstallActions(null, data, TestSupport.INSTALL).length);
		data.setProperty(Boot2DockerModule.BOOT2DOCKER, false);
		assertEquals(0, module.getInstallActions(null, data, TestSupport.INSTALL).length);
		data.setProperty(Boot2DockerModule.BOOT2DOCKER, true);
		IInstallAction[] actions = module.getInstallActions(null, data, TestSupport.INSTALL);
		assertEquals(1, actions.length);
		// Drops B2D entries that earlier runs left in the shared recorded map, so the flags
		// checked below can only come from this run.
		InstallerUtils.recordedInstallData.keySet().removeIf(k -> k.startsWith("INSTALL_DATA_B2D"));
		// The empty list of titles means no message dialog opened while the action ran.
		assertEquals(List.of(), TestSupport.runClosingDialogs(() -> {
			actions[0].run(null, TestSupport.product(dir), TestSupport.INSTALL, new NullProgressMonitor());
			return null;
		}));
		for (String key : new String[] { "INSTALL_REQUESTED", "DOWNLOAD_OK", "INSTALL_OK" }) {
			assertTrue(InstallerUtils.checkInstallBooleanData("INSTALL_DATA_B2D_" + key), key);
		}
	}
}
