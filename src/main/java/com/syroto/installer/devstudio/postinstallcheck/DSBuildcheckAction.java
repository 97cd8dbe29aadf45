/*
 * Runs a post-install check that, once it is allowed, drives the installed launcher headlessly
 * twice: first to list the installed packages, then to create and build a sample project in a
 * scratch workspace. An error dialog appears when the expected build artifact is missing. run
 * collects errors and warnings from the install data through checkInstallOK and lets
 * askForValidation decide, or ask the user, before it calls runValidation. While the build runs,
 * stdout progress lines are parsed to move the shared currentPhase through the image downloads
 * into the build phase, and downloadCompleteMap records which downloads reached 100%. Logs from
 * the scratch workspace are copied into the install folder whatever the outcome.
 */
package com.syroto.installer.devstudio.postinstallcheck;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.Installer;
import com.codesourcery.installer.actions.AbstractInstallAction;
import com.syroto.commons.core.monitoredprocess.AbstractProcessOutputListener;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.utils.InstallerUtils;
import com.syroto.installer.devstudio.utils.ProcessRunner;
import com.syroto.installer.devstudio.utils.PropertiesLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class DSBuildcheckAction extends AbstractInstallAction {

	/**
	 * Prefix for every task name shown on the monitor; phase labels and download details are
	 * appended to it.
	 */
	private static final String MONITOR_TASK = "Validating Legato application build - ";
	private static final String BUILD_LOG = "build.log";
	private static final String SPM_LOG = "packages.log";
	private static final String METADATA = ".metadata";
	/**
	 * The configuration and project names are passed to the build command, and together with the
	 * module extension they also form the artifact path checked afterwards,
	 * helloTestApp/Target_Legato_Docker_Debug/helloTestApp.<ext>.
	 */
	private static final String TEST_CONFIG_NAME = "Target_Legato_Docker_Debug";
	private static final String TEST_PROJECT_NAME = "helloTestApp";
	/** validation prompt window title */
	private static final String INSTALL_VALIDATION = "Install validation";
	/** validation prompt window information header */
	private static final String INSTALL_HEADER = "The install process is almost completed.\n";
	/** validation prompt window information text */
	private static final String INSTALL_VALIDATION_QUESTION = "This validation allows to verify that your setup is ready for building Legato applications.\n"
			+ "This may take some minutes, depending on your Internet connection (Docker images still need to be fetched) and on your system performances, but this will guarantee that you'll be able to build Legato applications once it is completed.\n\n"
			+ "Do you want to perform this validation?";

	/**
	 * phase monitoring helper for the build validation command executed by the
	 * action
	 */
	private enum BuildPhase {
		/**
		 * Phases in the order the progress parser moves through them; the flag marks the three
		 * download phases, whose task names get size, percentage and remaining time appended.
		 */
		INIT("Initializing Docker Machine VM", false), DOWNLOAD_TOOLCHAIN("Downloading toolchain image",
				true), DOWNLOAD_FRAMEWORK("Downloading framework image",
						true), DOWNLOAD_RUNTIME("Downloading runtime image",
								true), BUILD("Building test project", false);

		private String label;
		private boolean download;

		BuildPhase(String l, boolean d) {
			label = l;
			download = d;
		}

		public String getLabel() {
			return label;
		}

		public boolean isDownload() {
			return download;
		}
	}

	/**
	 * Must match the whole SDK name; e.g. 'Legato for WP7607 (v1)' yields group 1 'WP7607', the
	 * text up to the first space.
	 */
	private static final Pattern MODULE_PATTERN = Pattern.compile("Legato for ([^ ]*) \\(.*\\)");

	protected IInstallData data;
	/**
	 * Answer of the confirmation dialog; it is written on the UI thread inside syncExec and read
	 * by askForValidation after syncExec returns.
	 */
	private boolean confirm;
	/**
	 * Phases whose download reached 100%, keyed by phase so that a repeated 100% line counts once;
	 * it is instance state and persists across calls on the same action.
	 */
	private Map<BuildPhase, Boolean> downloadCompleteMap = new HashMap<>();
	/**
	 * Phase shown in the task name; it starts at INIT and only the stdout listener advances it.
	 */
	private BuildPhase currentPhase = BuildPhase.INIT;

	/**
	 * @param data
	 */
	protected DSBuildcheckAction(IInstallData data) {
		super("DSBuildcheckAction");
		this.data = data;
	}

	/** Capturing groups: [1] image name; [2] number of layers; [3] size; [4] progress percentage; [5] remaining time */
	private static final Pattern DOWNLOAD_PROGRESS = Pattern.compile("\\[download in progress - (.*) - ([0-9]*) layers? - (.*) - ([0-9]*)% - (.*)\\]");

	/**
	 * Run method for this action; called during the installation phases
	 */
	@Override
	public void run(IProvisioningAgent agent, IInstallProduct product, IInstallMode mode, IProgressMonitor monitor)
			throws CoreException {
		// Only install mode is checked; other modes return before the monitor is touched.
		if (!mode.isInstall()) {
			return;
		}
		// Two units: one for the pre-checks and the prompt, one handed to runValidation as a
		// sub-monitor.
		monitor.beginTask(MONITOR_TASK, 2);
		monitor.setTaskName(MONITOR_TASK + "Checking install process result");
		StringBuilder errors = new StringBuilder();
		StringBuilder warnings = new StringBuilder();
		checkInstallOK(errors, warnings);
		// Errors, or a declined prompt, end the action here without any validation.
		if (!askForValidation(errors, warnings)) {
			return;
		}
		monitor.worked(1);
		runValidation(product, new SubProgressMonitor(monitor, 1));
		monitor.done();
	}

	/**
	 * Launches the actual install validation
	 *
	 * @param product
	 * @param monitor
	 *            progress monitor
	 */
	private void runValidation(IInstallProduct product, IProgressMonitor monitor) {
		IPath dsInstallPath = product.getInstallLocation();
		// Scratch workspace under the platform folder; both child processes use it as -data and
		// write their logs into its .metadata folder.
		IPath tmpWorkspace = PropertiesLoader.getPlatformFolder().append("validWKS");
		// Same install string that checkInstallOK requires to be non-null, so it is present
		// whenever validation gets this far.
		String sdkName = InstallerUtils.checkInstallStringData(InstallerUtils.INSTALL_DATA_SPM_SDK_NAME);
		String module = getModule(sdkName);
		// Package reference such as '[Built-in] Legato for WP7607 (v1) - WP7607', combining the
		// SDK name with its module.
		String etpID = new StringBuilder().append("[Built-in] ").append(sdkName).append(" - ").append(module).toString();
		// four units: one for the SPM check + three for the Docker build
		monitor.beginTask(MONITOR_TASK, 4);
		// Both steps run one after the other; the build runs whatever the package check returned.
		boolean spmOK = validateInstalledPackages(dsInstallPath, tmpWorkspace, new SubProgressMonitor(monitor, 1));
		boolean buildOK = validateDockerBuild(dsInstallPath, tmpWorkspace, etpID, new SubProgressMonitor(monitor, 3));

		// Build folder containing build logs
		IPath targetLogDirectory = dsInstallPath.append("installTests");
		// mkdir creates only the last level, and its result is ignored, so an existing folder is
		// fine.
		targetLogDirectory.toFile().mkdir();
		// Logs are copied whatever the outcome. Each copy has its own try, so a missing log
		// (a headless run may write no workspace log) skips only itself, and the failure is
		// only logged.
		String[][] logs = { { ".log", "workspace.log" }, { SPM_LOG, SPM_LOG }, { BUILD_LOG, BUILD_LOG } };
		// Each pair is a source name under .metadata and a target name, e.g. .log is copied as
		// workspace.log.
		for (String[] log : logs) {
			try {
				FileUtils.copyFile(tmpWorkspace.append(METADATA).append(log[0]).toFile(),
						targetLogDirectory.append(log[1]).toFile());
			} catch (IOException e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
			}
		}

		// For module WP7607 this is
		// <workspace>/helloTestApp/Target_Legato_Docker_Debug/helloTestApp.wp76.
		IPath expectedArtifact = tmpWorkspace.append(TEST_PROJECT_NAME).append(TEST_CONFIG_NAME)
				.append(new StringBuilder().append(TEST_PROJECT_NAME).append(getExtension(module)).toString());
		// Only the presence of this file decides whether the error dialog appears; spmOK and
		// buildOK are just logged.
		boolean artifactFound = expectedArtifact.toFile().isFile();
		Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID, new StringBuilder()
				.append("Verifying build result; spm: ").append(spmOK)
				.append("; build: ").append(buildOK)
				.append("; expected artifact: ").append(expectedArtifact.toOSString())
				.append("; found: ").append(artifactFound).toString()));

			if (!artifactFound) {
				// Dialogs must open on the UI thread; syncExec blocks this worker until the user
				// closes the dialog.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								"Error during validation",
								new StringBuilder()
								.append("Installation is complete but an error occured when testing the full system: your configuration probably needs to be refined.\n")
								.append("Don't launch this installer again, it will not solve your issue.\n\n")
								.append("Logs can be found in the following directory:\n")
								.append(targetLogDirectory.toOSString()).append("\n")
								.append("\nPlease consult typical installation issues resolution tips at:\n")
								.append("http://support.example/developerstudio-troubleshooting").toString());
					}
				});
			}
			monitor.done();
	}

	/**
	 * Launches a Docker-based build of a sample project
	 *
	 * @param dsInstallPath
	 * @param tmpWorkspace
	 * @param etpID
	 * @param monitor progress monitor
	 * @return {@code true} if build returns zero as result; {@code false} otherwise
	 */
	private boolean validateDockerBuild(IPath dsInstallPath, IPath tmpWorkspace, String etpID, SubProgressMonitor monitor) {
		// Five units: one for each switch into a new download image, one when all three downloads
		// are complete, and one after the process ends.
		monitor.beginTask(MONITOR_TASK, 5);
		monitor.setTaskName(MONITOR_TASK + currentPhase.getLabel());
		// Headless build application: create a bin project from the helloWorld sample, create the
		// configuration, reference the SDK package by its quoted '@'-prefixed ID, build the
		// project and log into .metadata/build.log.
		List<String> argsList = Arrays.asList(dsInstallPath.append("devstudio.exe").toOSString(), "-data",
				tmpWorkspace.toOSString(), "-noSplash", "--launcher.suppressErrors", "-application",
				"com.syroto.ebs.commons.core.buildmanager", "-create", TEST_PROJECT_NAME, "-type", "bin",
				"-nature", "legato", "-createCfg", TEST_CONFIG_NAME, "-sample", "helloWorld",
				"-pkgRef", new StringBuilder().append("\"@").append(etpID).append("\"").toString(), "-build", TEST_PROJECT_NAME, "-log",
				tmpWorkspace.append(METADATA).append(BUILD_LOG).toOSString());
		Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID,
				new StringBuilder().append("Launching test build: ").append(joinForTrace(argsList)).toString()));

		// The exit code from runProcess becomes the result; the listener turns stdout progress
		// lines into monitor updates.
		int res = ProcessRunner.getInstance().runProcess(argsList, new AbstractProcessOutputListener() {

			@Override
			public void onStderrLine(String line) {
			}

			@Override
			public void onStdoutLine(String line) {
				Matcher m = DOWNLOAD_PROGRESS.matcher(line);
				// Lines that don't match the full progress format are only logged.
				if (!m.matches()) {
					logAnalysis(line, "unknown message");
				} else {
					String name = m.group(1);
					String size = m.group(3);
					int progress = Integer.parseInt(m.group(4));
					String eta = m.group(5);
					BuildPhase newPhase = null;
					// The image is classified by substring of its name and tested in this order,
					// e.g. a name containing 'framework' selects DOWNLOAD_FRAMEWORK.
					if (name.contains("toolchain")) {
						newPhase = BuildPhase.DOWNLOAD_TOOLCHAIN;
				} else if (name.contains("framework")) {
					newPhase = BuildPhase.DOWNLOAD_FRAMEWORK;
			} else if (name.contains("runtime")) {
				newPhase = BuildPhase.DOWNLOAD_RUNTIME;
		}
		if (newPhase == null) {
			logAnalysis(line, "Can't parse unknown image name: " + name);
	} else {
		// Once BUILD is reached, phase tracking stops, but the task name below still refreshes.
		if (currentPhase != BuildPhase.BUILD) {
			// A line for a different image counts as one step and switches phase; e.g. from INIT,
			// the first toolchain line moves to DOWNLOAD_TOOLCHAIN and works one unit.
			if (newPhase != currentPhase) {
				monitor.worked(1);
				currentPhase = newPhase;
				logAnalysis(line, "Start monitoring download for: " + currentPhase);
			} else if ((progress == 100) && (downloadCompleteMap.get(currentPhase) == null)) {
				downloadCompleteMap.put(currentPhase, new Boolean(true));
				logAnalysis(line, "Stop monitoring download for: " + currentPhase);
				// The map holds at most one entry per download phase, so this fires when all three
				// images are complete; it adds one unit and switches to BUILD.
				if (downloadCompleteMap.values().size() >= 3) {
					monitor.worked(1);
					currentPhase = BuildPhase.BUILD;
					logAnalysis(line, "End of downloads - Start monitoring for: " + currentPhase);
				}
			}
		}
			String downloadProgress = "";
			// Only download phases show extra detail, e.g. ' [ 1.2GB - 45% - 3m ]' built from
			// groups 3, 4 and 5.
			if (currentPhase.isDownload()) {
				downloadProgress = String.format(" [ %s - %d%% - %s ]", size, progress, eta);
		}
		monitor.setTaskName(MONITOR_TASK + currentPhase.getLabel() + downloadProgress);
	}
}
}

// Progress analysis goes to the helper logger rather than to the platform log used for the launch
// traces.
private void logAnalysis(String line, String msg) {
	Activator.HELPER.zlogger().logInfo(new StringBuilder().append("Analyzing progress message: <").append(line).append("> -- ").append(msg).toString());
}
});
	// Final unit, worked once the process has returned.
	monitor.worked(1);
	monitor.done();
	if (res == 0) {
		return true;
} else {
	return false;
}
}

	/**
	 * Runs the SPM list to verify the installed packages
	 *
	 * @param dsInstallPath
	 * @param tmpWorkspace
	 * @param monitor
	 * @return {@code true} if the SPM execution returns zero; {@code false} otherwise
	 */
	private boolean validateInstalledPackages(IPath dsInstallPath, IPath tmpWorkspace, SubProgressMonitor monitor) {
		// One unit, worked after the process returns.
		monitor.beginTask(MONITOR_TASK, 1);
		monitor.setTaskName(MONITOR_TASK + "Checking installed packages");
		// Same launcher and workspace as the build, running the package manager application with
		// -list and its own packages.log.
		List<String> argsList = Arrays.asList(dsInstallPath.append("devstudio.exe").toOSString(), "-data", tmpWorkspace.toOSString(),
				"-noSplash", "--launcher.suppressErrors", "-application", "com.syroto.spm.headless.packagemanager", "-list", "-log",
				tmpWorkspace.append(METADATA).append(SPM_LOG).toOSString());
		Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID, new StringBuilder().append("Launching SPM check: ").append(joinForTrace(argsList)).toString()));
		// No output listener is attached; only the exit code matters, zero meaning success.
		int res = ProcessRunner.getInstance().runProcess(argsList);
		monitor.worked(1);
		monitor.done();
		if (res == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Joins the arguments with single spaces for the log; arguments containing spaces are not
	 * quoted.
	 */
	private String joinForTrace(List<String> argsList) {
		StringBuilder ret = new StringBuilder();

		for (String arg : argsList) {
			if (ret.length() > 0) {
				ret.append(" ");
			}
			ret.append(arg);
		}

		return ret.toString();
	}

	/**
	 * Desktop extensions are the 4 first characters of module name, except for
	 * the WP71 and AR75.
	 *
	 * @param module
	 *            the module for which to build an extension string
	 * @return {@code .wp7} for WP71, {@code .ar7} for AR75,
	 *         the 4 first characters for all other modules
	 */
	private String getExtension(String module) {
		// E.g. 'WP7607' gives '.wp76', 'WP7102' gives '.wp7' and 'unknown' gives '.unkn'; the
		// module needs at least four characters, or three for the two special prefixes, for
		// substring.
		String lowerCaseModule = module.toLowerCase();

		// wp71 or ar75 have only 3 caracters for their extension
		if ((lowerCaseModule.startsWith("wp71")) || (lowerCaseModule.startsWith("ar75"))) {
			return new StringBuilder().append(".").append(lowerCaseModule.substring(0, 3)).toString();
		} else {
			return new StringBuilder().append(".").append(lowerCaseModule.substring(0, 4)).toString();
		}
	}

	/**
	 * The module name extracted from the SDK package. The actual regex for the
	 * package name is as follow: {@code Legato for ([^ ]*) \(.*\)}, where the
	 * module is extracted in the first capturing group.
	 *
	 * @param sdkName
	 *            the SDK package name to extract the module from
	 * @return the extracted module name; {@code unknown} if not found
	 */
	private String getModule(String sdkName) {
		Matcher m = MODULE_PATTERN.matcher(sdkName);
		if (m.matches()) {
			return m.group(1);
		} else {
			return "unknown";
		}
	}

	private boolean askForValidation(StringBuilder errors, StringBuilder warnings) {
		// The property only has to be present; any value enables the dialogs.
		boolean isPromptRequired = Installer.getDefault().getInstallManager().getInstallDescription().getProperty("ds.confirm.validation") != null;
		// Errors always cancel validation; they are shown only when prompting is enabled.
		if (errors.length() > 0) {
			if (isPromptRequired) {
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								"Can't perform install validation",
								new StringBuilder()
								.append("The installer won't be able to perform validation, because of the following reasons:\n")
								.append(errors.toString()).append("\n")
								.append("You will need to fix these installation issues before being able to use the Legato ADK on your system.").toString());
					}
				});
			}
			return false;
		}
		// Without prompting and without errors, validation runs without asking, and warnings are
		// ignored.
		if (!isPromptRequired) {
			return true;
		}
		// Warnings select the dialog variant that lists them; either way the answer lands in the
		// confirm field.
		if (warnings.length() > 0) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					confirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
							INSTALL_VALIDATION,
							new StringBuilder()
							.append(INSTALL_HEADER)
							.append("The installer has detected some warnings during the setup process:\n")
							.append(warnings.toString()).append("\n")
							.append("The installer will be able to perform validation of your setup, assuming that ")
							.append("the missing elements are already installed on your system.\n\n")
							.append(INSTALL_VALIDATION_QUESTION).toString());
				}
			});
		} else {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					confirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
							INSTALL_VALIDATION,
							new StringBuilder()
							.append(INSTALL_HEADER)
							.append("The installer is about to perform validation of your setup.\n\n")
							.append(INSTALL_VALIDATION_QUESTION).toString());
				}
			});
		}
		return confirm;
	}

	/**
	 * A component that was not requested is a warning; a requested one that failed to download or
	 * install is an error. A missing SDK name is always an error because the build reference needs
	 * it.
	 */
	private void checkInstallOK(StringBuilder errors, StringBuilder warnings) {
		if (!InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_VBOX_INSTALL_REQUESTED)) {
			addReason(warnings, "VBox was not required to be installed by the installer");
		} else {
			// Install status is checked only after a successful download, so one failure yields
			// one reason.
			if (!InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_VBOX_DOWNLOAD_OK)) {
				addReason(errors, "The installer failed to download VBox");
			} else {
				if (!InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_VBOX_INSTALL_OK)) {
					addReason(errors, "Something went wrong during the VBox installation");
				}
			}
		}

		if (!InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_REQUESTED)) {
			addReason(warnings, "Legato packages were not required to be installed by the installer");
		} else {
			if (!InstallerUtils.checkInstallBooleanData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_OK)) {
				addReason(errors, "The installer failed to install Legato packages");
			}
		}
		if (InstallerUtils.checkInstallStringData(InstallerUtils.INSTALL_DATA_SPM_SDK_NAME) == null) {
			addReason(errors, "Unknown installed Legato package name");
		}
	}

	private void addReason(StringBuilder buffer, String item) {
		// Each reason becomes one bullet line, e.g. ' * The installer failed to download VBox'
		// followed by a newline.
		buffer.append(" * ").append(item).append("\n");
	}

	@Override
	public IInstallAction.InstallPhase getInstallPhase() {
		// The action runs after the install steps.
		return IInstallAction.InstallPhase.POST_INSTALL;
	}

}
