/*
 * Checks the two actions SPMModule builds from the install data: the INSTALL action at index 0,
 * which puts the packages of the chosen top unit under the SPM path, and the POST_INSTALL action
 * at index 1, which writes the configuration properties. Both tests run an action through run,
 * which passes a product located at the given folder, and the second test reads the written files
 * through load. Success and failure show up both in the dialogs collected by
 * TestSupport.runClosingDialogs and in the boolean flags InstallerUtils records.
 */
package com.syroto.installer.devstudio.spm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.internal.installer.InstallData;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.utils.InstallerUtils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPMInstallActionsTest {

	@Test
	void packagesInstallAsRenamedFoldersAndFailOnTakenOnes(@TempDir Path dir) throws Exception {
		IInstallData data = new InstallData();
		data.setProperty(SPMModule.SPM_INSTALL, true);
		data.setProperty(SPMModule.SPM_PATH, dir.toString());
		// The top unit comes from the shared SPMManager instance, as the page would have stored it
		// under SPM_IU.
		data.setProperty(SPMModule.SPM_IU, SPMManager.getInstance().getTopUnitForModule("WP7608"));
		IInstallAction install = new SPMModule().getInstallActions(null, data, TestSupport.INSTALL)[0];
		assertEquals(IInstallAction.InstallPhase.INSTALL, install.getInstallPhase());
		// runClosingDialogs returns the messages of the dialogs it closed, so an empty list means
		// the install showed no error.
		assertEquals(List.of(), TestSupport.runClosingDialogs(() -> run(install, dir)));
		// Each contained unit lands as one folder named after its package and version, and nothing
		// else is left in the SPM path.
		assertEquals(Set.of("toolchain_4.9.1", "framework_16.10.1"), Set.of(dir.toFile().list()));
		assertTrue(InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_REQUESTED));
		assertTrue(InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_OK));
		// the folders are taken now: the move fails
		assertEquals(List.of("Error while installing packages"), TestSupport.runClosingDialogs(() -> run(install, dir)));
		// The failed second run leaves the OK flag false, so the flag follows the latest run
		// rather than the first success.
		assertFalse(InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_OK));
	}

	@Test
	void configurationWritesSpmPropertiesAndRepoPropertiesOnlyForCustomHttp(@TempDir Path dir) throws Throwable {
		IInstallData data = new InstallData();
		data.setProperty(SPMModule.SPM_CONFIGURE, true);
		data.setProperty(SPMModule.SPM_PATH, "/opt/Packages");
		// Only SPM_CONFIGURE is set here, yet the configure action is still taken from index 1.
		IInstallAction configure = new SPMModule().getInstallActions(null, data, TestSupport.INSTALL)[1];
		assertEquals(IInstallAction.InstallPhase.POST_INSTALL, configure.getInstallPhase());
		String url = "http://127.0.0.1/spm";
		// Case 0 names a repository that is not a URL, case 1 a URL not marked custom, case 2 a
		// custom URL, and case 3 marks custom without any repository; only case 2 yields a
		// repo.0.url.
		String[] cases = { "ds.spm.repo=spm", "ds.spm.repo=" + url + "\nds.spm.custom=no", "ds.spm.repo=" + url + "\nds.spm.custom=yes", "ds.spm.custom=yes" };
		for (int i = 0; i < cases.length; i++) {
			// Each case writes into its own numbered folder, so files from an earlier case cannot
			// satisfy a later check.
			Path location = dir.resolve("" + i);
			TestSupport.withDescription(dir, cases[i], () -> run(configure, location));
			File config = dir.resolve(i + "/configuration").toFile();
			// spm.properties records the configured SPM path in all four cases.
			assertEquals("/opt/Packages", load(new File(config, "spm.properties")).get("SPMInstalledRepository"));
			assertEquals(i == 2 ? url : null, load(new File(config, "repo.properties")).get("repo.0.url"));
		}
	}

	/**
	 * Returns null so that calls to it can serve as the value-returning lambdas that
	 * runClosingDialogs and withDescription take.
	 */
	private static Object run(IInstallAction action, Path location) throws Exception {
		action.run(null, TestSupport.product(location), TestSupport.INSTALL, new NullProgressMonitor());
		return null;
	}

	/**
	 * A missing file gives empty properties, so get returns null, which the check for
	 * repo.properties relies on in cases 0, 1 and 3.
	 */
	private static Properties load(File file) throws Exception {
		Properties props = new Properties();
		if (file.isFile())
			try (Reader in = new FileReader(file)) {
				props.load(in);
			}
		return props;
	}
}
