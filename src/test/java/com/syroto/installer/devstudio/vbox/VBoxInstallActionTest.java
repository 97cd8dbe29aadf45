/*
 * Checks the action VBoxModule returns when VirtualBox is requested: installing from the bundled
 * installer, the cases that download without installing, failed and broken downloads over HTTP,
 * and removal of the fetched installer on uninstall. Before each test, and inside the loops that
 * reuse state, clean deletes the extraction folder in the plug-in's state location and drops the
 * recorded INSTALL_DATA_VBOX flags. run collects the dialogs the action shows into the dialogs
 * field, so runWith can return them from inside the description lambda. The results are read back
 * through recorded.
 */
package com.syroto.installer.devstudio.vbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.internal.installer.InstallData;
import com.codesourcery.internal.installer.InstallManager;
import com.sun.net.httpserver.HttpServer;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.TaskRecorder;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.utils.InstallerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VBoxInstallActionTest {

	/**
	 * The folder the installer is extracted to, kept in the plug-in's state location across runs
	 * and so emptied before each test.
	 */
	private final File extract = Activator.getDefault().getStateLocation().append("vboxExtract").toFile();

	@TempDir
	Path dir;

	@BeforeEach
	void clean() throws Exception {
		FileUtils.deleteDirectory(extract);
		// recordedInstallData is static, so without this a flag set by one test could make another
		// pass.
		InstallerUtils.recordedInstallData.keySet().removeIf(k -> k.startsWith("INSTALL_DATA_VBOX"));
	}

	/**
	 * Set by run, so runWith can return the dialogs even though run executes inside a lambda.
	 */
	private List<String> dialogs;

	/** Runs the module's action with VirtualBox requested; returns the dialogs shown. */
	private List<String> run(IInstallMode mode, IProgressMonitor monitor) throws Exception {
		InstallData data = new InstallData();
		data.setProperty(VBoxModule.VBOX, true);
		IInstallAction[] actions = new VBoxModule().getInstallActions(null, data, mode);
		// The action exists only when VBOX is set, and then there is exactly one.
		assertEquals(1, actions.length);
		return dialogs = TestSupport.runClosingDialogs(() -> {
			actions[0].run(null, TestSupport.product(dir), mode, monitor);
			return null;
		});
	}

	/** Runs the install with a description naming another VirtualBox installer. */
	private List<String> runWith(String url, IProgressMonitor monitor) throws Throwable {
		// The description replaces the installer URL, the executable name and the version; the
		// version shows up in the error messages as 5.0.20.
		TestSupport.withDescription(dir, "vbox.url=" + url + "\nvbox.exe=vbox-installer.sh\nvbox.version=5.0.20",
				() -> run(TestSupport.INSTALL, monitor));
		return dialogs;
	}

	private static boolean recorded(String key) {
		// Keys are the recorded flag names without their INSTALL_DATA_VBOX_ prefix.
		return InstallerUtils.checkInstallBooleanData("INSTALL_DATA_VBOX_" + key);
	}

	@Test
	void installsTheExtractedMsiThroughMsiexec() throws Exception {
		// Without the VBOX property the module gives no action at all.
		assertEquals(0, new VBoxModule().getInstallActions(null, new InstallData(), TestSupport.INSTALL).length);
		assertEquals(List.of(), run(TestSupport.INSTALL, new TaskRecorder()));
		assertTrue(recorded("INSTALL_REQUESTED") && recorded("DOWNLOAD_OK") && recorded("INSTALL_OK"));
		// The log written in the extraction folder holds exactly one line: the path of the msi
		// extracted from the bundled installer.
		assertEquals(List.of(new File(extract, "VirtualBox-5.0.20-106931_amd64.msi").getPath()),
				Files.readAllLines(new File(extract, "msiexec.log").toPath()));
	}

	@Test
	void twoOrNoMsiOrAFailedInstallerIsNotInstalled() throws Throwable {
		extract.mkdirs();
		// An older msi placed beforehand leaves two msi files after extraction, so the download
		// counts as done but nothing is installed.
		Files.writeString(new File(extract, "VirtualBox-4.3.0_amd64.msi").toPath(), "older");
		run(TestSupport.INSTALL, new TaskRecorder());
		assertTrue(recorded("DOWNLOAD_OK") && !recorded("INSTALL_OK"));
		// The first script creates the directory named by its fourth argument but puts no msi in
		// it; the second exits with code 3.
		for (String body : new String[] { "mkdir -p \"$4\"", "exit 3" }) {
			clean();
			Path script = Files.writeString(dir.resolve("installer.sh"), "#!/bin/sh\n" + body + "\n");
			runWith(script.toString(), new TaskRecorder());
			// The script body is the failure message, showing which case broke.
			assertTrue(recorded("DOWNLOAD_OK") && !recorded("INSTALL_OK"), body);
		}
		// dialogs holds the result of the last runWith, the exit 3 case.
		assertEquals(List.of("Error while installing VirtualBox 5.0.20"), dialogs);
		clean();
		assertEquals(List.of("Error while downloading VirtualBox 5.0.20"),
				runWith("file:vbox/missing.sh", new TaskRecorder()));
		assertFalse(recorded("DOWNLOAD_OK") || recorded("INSTALL_OK"));
	}

	@Test
	void fetchesOverHttpRunsNoBrokenTransferAndUninstallDeletesTheFetchedInstaller() throws Throwable {
		HttpServer server = TestSupport.serve(new File(InstallManager.getInstallerFolder(), "vbox").toPath());
		// transfers that break off after their first bytes: short of the announced length, or chunked and failing
		int[] broken = { 1000, 0 };
		for (int length : broken)
			server.createContext("/broken" + length + "/", exchange -> {
				exchange.sendResponseHeaders(200, length);
				exchange.getResponseBody().write("#!/bin/sh\n".getBytes());
				exchange.getResponseBody().flush();
				throw new IOException("connection broken");
			});
		TaskRecorder monitor = new TaskRecorder();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			for (int length : broken) {
				assertEquals(List.of("Error while downloading VirtualBox 5.0.20"), runWith(url + "/broken" + length + "/vbox-installer.sh", new TaskRecorder()));
				// A broken transfer leaves neither the download flag nor a partial installer in
				// the product folder.
				assertFalse(recorded("DOWNLOAD_OK") || dir.resolve("vbox-installer.sh").toFile().exists());
			}
			// This monitor is kept to check the progress tasks of the good download.
			runWith(url + "/vbox-installer.sh", monitor);
		} finally {
			server.stop(0);
		}
		assertTrue(recorded("DOWNLOAD_OK") && recorded("INSTALL_OK"));
		// The small script is reported as 0MB and the progress reaches 100%.
		assertTrue(monitor.tasks.contains("Downloading VirtualBox 5.0.20 / Getting file (0MB) / 100%"), monitor.tasks.toString());
		File fetched = dir.resolve("vbox-installer.sh").toFile();
		assertTrue(fetched.isFile());
		// Uninstall mode removes the installer that the install fetched into the product folder.
		run(TestSupport.UNINSTALL, new TaskRecorder());
		assertFalse(fetched.exists());
	}
}
