/*
 * Contributes the post-install build check and, when install pages are requested, gates the
 * install on Hardware Accelerated Virtualization. getInstallActions adds a DSBuildcheckAction only
 * when the VBox component exists. getInstallPages runs verifyHAV in install mode when a vbox.url
 * property is set; on Windows it asks PowerShell first and falls back to the bundled havtool.exe
 * when PowerShell is unusable. The static HAVoptionDetected flag remembers success so later calls
 * skip the check, while a negative result shows an error and exits the JVM.
 */
package com.syroto.installer.devstudio.postinstallcheck;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallWizardPage;
import com.codesourcery.installer.Installer;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.utils.InstallerUtils;
import com.syroto.installer.devstudio.utils.ProcessRunner;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class PostInstallCheckModule extends AbstractInstallModule {

	/**
	 * Static, so a passed check survives repeated getInstallPages calls; it is written from the
	 * dialog's worker thread and read afterwards on the calling thread.
	 */
	private static boolean HAVoptionDetected = false;

	@Override
	public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data, IInstallMode installMode) {
		ArrayList<IInstallAction> actions = new ArrayList<>();
		if (InstallerUtils.getComponent(InstallerUtils.VBOX_COMPONENT) != null) {
			actions.add(new DSBuildcheckAction(data));
		}
		// Yields an empty array when the component is absent.
		return actions.toArray(new IInstallAction[actions.size()]);
	}

	@Override
	public IInstallWizardPage[] getInstallPages(IInstallMode installMode) {
		if (installMode.isInstall()) {
			if (Installer.getDefault().getInstallManager().getInstallDescription().getProperty("vbox.url") != null
					&& !HAVoptionDetected) {
				verifyHAV();
			}
		}
		// No wizard pages are contributed; the call is used for its side effect alone.
		return null;
	}

	private void verifyHAV() {
		ProgressMonitorDialog d = new ProgressMonitorDialog(null);
		try {
			// fork=true runs the check off the UI thread and cancelable=false hides the cancel
			// button; run returns once the runnable finishes.
			d.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Checking Hardware Accelerated Virtualization", IProgressMonitor.UNKNOWN);

					// Presence of the property alone bypasses the check and counts as detected.
					boolean isHavCheckDisabled = Installer.getDefault().getInstallManager().getInstallDescription().getProperty("ds.bypass.havcheck") != null;
					// bypass HAV check if required
					if (isHavCheckDisabled) {
						Activator.HELPER.zlogger().logInfo("HAV option check bypassed");
						HAVoptionDetected = true;
						return;
					}
					if (Platform.getOS().equals("win32")) {
						try {
							// try through PowerShell first, fall back to HAVtool if unsupported
							try {
								// UnsupportedOperationException, from an old version or a non-zero
								// PowerShell exit, switches to havtool; any other exception,
								// including OperationCanceledException when no answer is found, is
								// logged and leaves the flag unset.
								HAVoptionDetected = tryThroughPowerShell(monitor);
							} catch (UnsupportedOperationException e) {
								Activator.HELPER.zlogger().logWarning("Try through PowerShell was canceled", e);
								HAVoptionDetected = tryThroughHAVtool(monitor);
							}
						} catch (Exception e) {
							Activator.HELPER.zlogger().logError("Something went wrong when trying to detect HAV option", e);
						}
					} else {
						// the check concerns Windows hosts only: nothing to detect here
						HAVoptionDetected = true;
					}
				}

			});
		} catch (InvocationTargetException | InterruptedException e) {
			Activator.HELPER.zlogger().logException(e);
		}

		// Display an error if HAV option was not activated
		if (!HAVoptionDetected) {
			MessageDialog.openError(null, "Hardware Accelerated Virtualization not enabled",
					"Legato Application Development Kit needs Hardware Accelerated Virtualization to be enabled in order to run correctly on Windows hosts.\n" +
							"Please check your BIOS settings in order to enable this option.");
			System.exit(0);
		} else {
			Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID, "HAV detected with success"));
		}
	}

	/**
	 * Tries to execute a command through PowerShell (Get-CimInstance on win32_processor) to determine if HAV is enabled or disabled
	 *
	 * @param monitor
	 * @return {@code true} if HAV is enabled; {@code false} if it is disabled
	 * @throws UnsupportedOperationException if PowerShell can't be used for the check
	 * @throws OperationCanceledException if the virtualization option was not found
	 */
	private boolean tryThroughPowerShell(IProgressMonitor monitor) {
		String version = System.getProperty("os.version");
		// os.version is parsed as a float; e.g. '10.0' gives 10.0 and passes, while '6.1' is below
		// 6.2 and is rejected.
		float ver = Float.parseFloat(version);
		Activator.HELPER.zlogger().logInfo(String.format("Detected Windows version: %s/%f", version, ver));
		if (ver < 6.2f) {
			// unsupported platform
			throw new UnsupportedOperationException();
		}
		int ret = ProcessRunner.getInstance()
				.runProcess(Arrays.asList("powershell.exe", "-Command",
						"Get-CimInstance -ClassName win32_processor -Property Name, SecondLevelAddressTranslationExtensions, VirtualizationFirmwareEnabled, VMMonitorModeExtensions | Format-List Name, SecondLevelAddressTranslationExtensions, VirtualizationFirmwareEnabled, VMMonitorModeExtensions"));
		if (ret == 0) {
			Activator.HELPER.zlogger().logInfo("PowerShell executed with success");
			// The runner is shared, so this reads the output of the PowerShell call just made; the
			// first VirtualizationFirmwareEnabled line containing True or False decides, and other
			// lines are skipped.
			for (String line : ProcessRunner.getInstance().getLastProcessOutput()) {
				Activator.HELPER.zlogger().logInfo(new StringBuilder().append("Analyzing line: ").append(line).toString());
				if (line.contains("VirtualizationFirmwareEnabled")) {
					if (line.contains("True")) {
						Activator.HELPER.zlogger().logInfo("Found virt option: enabled");
						return true;
					} else if (line.contains("False")) {
						Activator.HELPER.zlogger().logInfo("Found virt option: disabled");
						return false;
					}
				}
			}
			// Virtualisation option was not found
			throw new OperationCanceledException();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	private boolean tryThroughHAVtool(IProgressMonitor monitor) {
		Activator.HELPER.resourceResolver().resolveBundleResourcePath("resources/detecthav.sys");
		// Resolves the bundled tool; the registry value is set before the query runs.
		IPath havTool = Activator.HELPER.resourceResolver().resolveBundleResourcePath("resources/havtool.exe");
		// accept HAVtool EULA
		ProcessRunner.getInstance().runProcess(Arrays.asList("reg.exe", "add", "HKCU\\Software\\Microsoft\\HAVTool", "/v",
				"EulaAccepted", "/t", "REG_DWORD", "/d", "1", "/f"));
		// verify HAV enabled flag status
		int ret = ProcessRunner.getInstance().runProcess(Arrays.asList(havTool.toOSString(), "/q"));
		// Exit code 0 means enabled and a positive code means disabled; a negative code throws
		// OperationCanceledException, which verifyHAV logs and treats as not detected.
		if (ret == 0) {
			Activator.HELPER.zlogger().logInfo("HAVtool returned: enabled");
			return true;
		} else if (ret > 0) {
			Activator.HELPER.zlogger().logInfo("HAVtool returned: disabled");
			return false;
		} else {
			// An error occurred when testing option in HAVtool
			throw new OperationCanceledException();
		}
	}
}
