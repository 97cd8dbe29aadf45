/*
 * Tests the post-install validation action. Each run records install results in the shared data
 * map, copies the bundled devstudio.exe into a temporary product folder, and runs the action with
 * dialogs closed automatically. A run counts as having built when installTests/build.log exists.
 * The cases cover failed steps, unrequested steps, asking the user, progress task names and the
 * error dialog.
 */
package com.syroto.installer.devstudio.postinstallcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.Installer;
import com.codesourcery.internal.installer.InstallData;
import com.codesourcery.internal.installer.InstallManager;
import com.syroto.installer.devstudio.TaskRecorder;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.utils.InstallerUtils;
import com.syroto.installer.devstudio.utils.PropertiesLoader;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSBuildcheckActionTest {

	/**
	 * Prefix that the action puts before every task name it reports.
	 */
	private static final String TASK = "Validating Legato application build - ";

	private static final String SDK = "Legato for XY1234 (v1)";

	/**
	 * Points p2 metadata at the installer folder's repository, for tests that supply their own
	 * description.
	 */
	private static final String REPOSITORY = "eclipse.p2.metadata=" + new File(InstallManager.getInstallerFolder(), "repository") + "\n";

	@TempDir
	Path dir;

	private final List<String> messages = new ArrayList<>();

	/** Records the install results, then runs the module's action on a product holding devstudio.exe. */
	private List<String> validate(boolean vboxRequested, boolean vboxOK, boolean spmOK, String sdkName, TaskRecorder monitor)
			throws Exception {
		InstallerUtils.recordInstallData("INSTALL_DATA_VBOX_INSTALL_REQUESTED", vboxRequested);
		InstallerUtils.recordInstallData("INSTALL_DATA_VBOX_DOWNLOAD_OK", true);
		InstallerUtils.recordInstallData("INSTALL_DATA_VBOX_INSTALL_OK", vboxOK);
		InstallerUtils.recordInstallData("INSTALL_DATA_SPM_INSTALL_REQUESTED", true);
		InstallerUtils.recordInstallData("INSTALL_DATA_SPM_INSTALL_OK", spmOK);
		InstallerUtils.recordInstallData("INSTALL_DATA_SPM_SDK_NAME", sdkName);
		// Removes the workspace and the test output of earlier runs, so validated() only sees this
		// run's log.
		FileUtils.deleteDirectory(PropertiesLoader.getPlatformFolder().append("validWKS").toFile());
		FileUtils.deleteDirectory(dir.resolve("installTests").toFile());
		try (InputStream in = Installer.getDefault().getBundle().getEntry("product/devstudio.exe").openStream()) {
			Files.copy(in, dir.resolve("devstudio.exe"), StandardCopyOption.REPLACE_EXISTING);
		}
		// Files.copy from a stream sets no permissions, so the copy is made executable here.
		dir.resolve("devstudio.exe").toFile().setExecutable(true);
		// With the default description, the module offers exactly one action.
		IInstallAction[] actions = new PostInstallCheckModule().getInstallActions(null, new InstallData(), TestSupport.INSTALL);
		assertEquals(1, actions.length);
		// Keeps only this run's dialog texts.
		messages.clear();
		return TestSupport.runClosingDialogs(() -> {
			actions[0].run(null, TestSupport.product(dir), TestSupport.INSTALL, monitor);
			return null;
		}, messages);
	}

	private boolean validated() {
		return Files.isRegularFile(dir.resolve("installTests/build.log"));
	}

	@Test
	void failedStepsOrNoSdkNameStopAndWhatWasNotRequestedOnlyWarns() throws Throwable {
		// Each row is vboxRequested, vboxOK, spmOK, sdkName: a failed VBox install, a failed SPM
		// install, and no SDK name. Each one stops the action without a dialog and without a
		// build.
		Object[][] errors = { { true, false, true, SDK }, { true, true, false, SDK }, { true, true, true, null } };
		for (Object[] e : errors) {
			assertEquals(List.of(), validate((Boolean) e[0], (Boolean) e[1], (Boolean) e[2], (String) e[3], new TaskRecorder()));
			assertFalse(validated());
		}
		// An unrequested VBox install only warns, and the build still runs.
		assertEquals(List.of(), validate(false, false, true, SDK, new TaskRecorder()));
		assertTrue(validated());
		// When the optional roots hold only the product root, no action is offered.
		TestSupport.withDescription(dir, REPOSITORY + "eclipse.p2.optionalRoots=com.syroto.devstudio.product", () -> assertEquals(0,
				new PostInstallCheckModule().getInstallActions(null, new InstallData(), TestSupport.INSTALL).length));
	}

	@Test
	void withConfirmationErrorsAreShownAndTheUserIsAsked() throws Throwable {
		TestSupport.withDescription(dir, REPOSITORY + "eclipse.p2.optionalRoots=com.syroto.devstudio.vbox\nds.confirm.validation=true", () -> {
			// A failed VBox install gives the "Can't perform install validation" dialog. An
			// unrequested one gives a question whose text lists the warning. Closing the question
			// answers No, so nothing is built, as the final assertion shows.
			assertEquals(List.of("Can't perform install validation"), validate(true, false, true, SDK, new TaskRecorder()));
			assertEquals(List.of("Install validation"), validate(false, false, true, SDK, new TaskRecorder()));
			assertTrue(String.join("", messages).contains(" * VBox was not required to be installed by the installer\n"), messages.toString());
			assertEquals(List.of("Install validation"), validate(true, true, true, SDK, new TaskRecorder()));
			// When every step succeeded, the question lists no warnings.
			assertFalse(String.join("", messages).contains("warnings"), messages.toString());
		});
		assertFalse(validated());
	}

	@Test
	void buildProgressFollowsTheImagesAndLogsAreCopied() throws Exception {
		TaskRecorder monitor = new TaskRecorder();
		assertEquals(List.of(), validate(true, true, true, SDK, monitor));
		// The expected tasks are three check steps, then for each image a download at 0, 50 and
		// 100 percent with (100 - p) / 10 seconds left; for example, p = 50 gives 5s. The last
		// image's 100% entry is replaced by the build step.
		List<String> expected = new ArrayList<>(List.of(TASK + "Checking install process result",
				TASK + "Checking installed packages", TASK + "Initializing Docker Machine VM"));
		for (String image : new String[] { "toolchain", "framework", "runtime" }) {
			for (int p = 0; p <= 100; p += 50) {
				expected.add(TASK + "Downloading " + image + " image [ 120MB - " + p + "% - " + (100 - p) / 10 + "s ]");
			}
		}
		expected.set(expected.size() - 1, TASK + "Building test project");
		assertEquals(expected, monitor.tasks);
		for (String log : new String[] { "workspace.log", "packages.log", "build.log" }) {
			assertTrue(Files.isRegularFile(dir.resolve("installTests").resolve(log)), log);
		}
	}

	@Test
	void errorDialogOnlyWhenTheExpectedArtifactIsMissing() throws Exception {
		// An SDK name for another module still builds without a dialog. A bare "Legato" shows the
		// error dialog, yet a build log is still written.
		assertEquals(List.of(), validate(true, true, true, "Legato for WP7102 (v2)", new TaskRecorder()));
		assertEquals(List.of("Error during validation"), validate(true, true, true, "Legato", new TaskRecorder()));
		assertTrue(validated());
	}
}
