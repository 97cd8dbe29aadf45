/*
 * Runs the VirtualBox step of the installer. On install it reads the vbox.url, vbox.exe and
 * vbox.version properties from the install description and records whether VirtualBox was
 * requested. If it was, it hands the download and the silent extraction to the inherited
 * fetchAndInstall, then records the inherited downloadOK and installOK flags. On uninstall it
 * calls uninstallAndClean instead. isExtract and doFinalInstallStep plug into the inherited
 * NativeInstallAction flow, and the final step installs the extracted MSI.
 */
package com.syroto.installer.devstudio.vbox;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.Installer;
import com.syroto.commons.core.monitoredprocess.MonitoredProcessFactory;
import com.syroto.commons.core.monitoredprocess.interfaces.IProcessStatus;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.utils.InstallerUtils;
import com.syroto.installer.devstudio.utils.NativeInstallAction;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class VBoxInstallAction extends NativeInstallAction {

	public VBoxInstallAction(IInstallData data) {
		super("VBoxAction", data);
	}

	@Override
	public void run(IProvisioningAgent agent, IInstallProduct product,
			IInstallMode mode, IProgressMonitor monitor) throws CoreException {
		
		
		IInstallDescription id = Installer.getDefault().getInstallManager().getInstallDescription();
		String installerURL = id.getProperty("vbox.url");
		String installerEXE = id.getProperty("vbox.exe");
		String installerVersion = id.getProperty("vbox.version");
				
		if (mode.isInstall()) {
			// Unboxing fails if the property is null; VBoxModule creates this action only when the
			// property is a non-null true.
			boolean isVBoxRequired = (Boolean) data.getProperty(VBoxModule.VBOX);
			InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_VBOX_INSTALL_REQUESTED, isVBoxRequired);
			if(isVBoxRequired){
				// The extractor is told to unpack into the same folder that doFinalInstallStep
				// later searches for the MSI.
				fetchAndInstall(product, "VirtualBox " + installerVersion, monitor, installerURL, installerEXE, "-extract -silent -path " + getVBoxExtractPath().toOSString());
				
				// downloadOK and installOK are inherited fields; they are read here only after
				// fetchAndInstall has returned.
				InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_VBOX_DOWNLOAD_OK, downloadOK);
				InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_VBOX_INSTALL_OK, installOK);
			}
		} else {
			uninstallAndClean(product, "VirtualBox " + installerVersion, monitor, installerEXE);
		}
	}

	/**
	 * Both the extract argument and the final step use this folder, under the plugin's state
	 * location.
	 */
	private IPath getVBoxExtractPath() {
		return Activator.getDefault().getStateLocation().append("vboxExtract");
	}

	@Override
	public IInstallAction.InstallPhase getInstallPhase() {
		return IInstallAction.InstallPhase.INSTALL;
	}
	
	@Override
	protected boolean isExtract() {
		return true;
	}

	@Override
	protected boolean doFinalInstallStep() {
		IPath vboxPath = getVBoxExtractPath();
		if (!vboxPath.toFile().isDirectory()) {
			Activator.HELPER.zlogger().logError("Can't find VBox extraction path: " + vboxPath);
			return false;
		}
		String[] names = vboxPath.toFile().list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith("_amd64.msi");
			}
		});
		// Exactly one match is required: list returns null on an I/O error, and zero or several
		// MSI files both fail the step.
		if (names == null || names.length != 1) {
			Activator.HELPER.zlogger().logError("Issue while looking for VBox MSI file: " + Arrays.toString(names));
			return false;
		}
		IPath vboxMsi = vboxPath.append(names[0]);
		
		// Installing vbox:
		try {
			// This joined string is only logged; the process itself runs from the argument array.
			String cmdLine = "msiexec.exe /qn /i " + vboxMsi.toOSString() + " /norestart";
			Activator.HELPER.zlogger().logInfo("Installing vbox: " + cmdLine);
			// arguments passed separately so that a path containing spaces stays one argument
			String[] cmdArgs = new String[] { "msiexec.exe", "/qn", "/i", vboxMsi.toOSString(), "/norestart" };
			// Blocks until msiexec exits; /qn suppresses its UI and /norestart prevents a reboot.
			IProcessStatus stat = MonitoredProcessFactory.createLocalProcess(cmdArgs).start().waitFor().getStatus();
			Activator.HELPER.zlogger().logStatus(stat.toIStatus());
			return stat.isOk();
		} catch (Exception e) {
			// Any failure to start or wait on the process is logged and the step returns false.
			Activator.HELPER.zlogger().logException(e);
		}		
		return false;
	}
	
	
}
