/*
 * Runs the Boot2Docker step of an install or uninstall by reading the installer's URL, executable
 * name and version from the install description. In install mode it downloads and runs the
 * installer only when the user's Boot2Docker flag is set, and records the request, download and
 * install outcomes. In any other mode it uninstalls and cleans up.
 */
package com.syroto.installer.devstudio.boot2docker;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.Installer;
import com.syroto.installer.devstudio.utils.InstallerUtils;
import com.syroto.installer.devstudio.utils.NativeInstallAction;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

@SuppressWarnings("restriction")
public class Boot2DockerInstallAction extends NativeInstallAction {

	public Boot2DockerInstallAction(IInstallData data) {
		super("Boot2DockerAction", data);
	}

	@Override
	public void run(IProvisioningAgent agent, IInstallProduct product, IInstallMode mode, IProgressMonitor monitor) throws CoreException {

		// All three properties are read before branching, because both the install and uninstall
		// paths label the product with the version and use the executable name.
		IInstallDescription id = Installer.getDefault().getInstallManager().getInstallDescription();
		String installerURL = id.getProperty("boot2docker.url");
		String installerEXE = id.getProperty("boot2docker.exe");
		String installerVersion = id.getProperty("boot2docker.version");
			
		if(mode.isInstall()) {
			// Unboxing throws if the property is absent. Boot2DockerModule only creates this
			// action when the flag is Boolean true.
			boolean isBoot2DockerRequired = (Boolean) data.getProperty(Boot2DockerModule.BOOT2DOCKER);

			InstallerUtils.recordInstallData("INSTALL_DATA_B2D_INSTALL_REQUESTED", isBoot2DockerRequired);

			if (isBoot2DockerRequired) {
				fetchAndInstall(product, "Boot2Docker " + installerVersion, monitor, installerURL, installerEXE, null);
				// The inherited downloadOK and installOK values are recorded only after
				// fetchAndInstall returns.
				InstallerUtils.recordInstallData("INSTALL_DATA_B2D_DOWNLOAD_OK", downloadOK);
				InstallerUtils.recordInstallData("INSTALL_DATA_B2D_INSTALL_OK", installOK);
			}
		} else {
			// This branch is not gated by the flag, so any non-install mode removes Boot2Docker.
			uninstallAndClean(product, "Boot2Docker " + installerVersion, monitor, installerEXE);

		}
	}

	@Override
	public IInstallAction.InstallPhase getInstallPhase() {
		return IInstallAction.InstallPhase.INSTALL;
	}
}
