/*
 * During install, when the install choice is set, has SPMManager download and lay out the chosen
 * package unit in the chosen folder. It records in the install data whether this was requested and
 * whether it worked. A failure does not stop the install: it is logged, and the user is told,
 * asynchronously on the UI thread, to install the packages again from the product itself.
 */
package com.syroto.installer.devstudio.spm;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.actions.AbstractInstallAction;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.utils.InstallerUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * SPM install Action.
 *
 */
public class SPMPackagesInstallAction extends AbstractInstallAction {
	private IInstallData data;
	
	protected SPMPackagesInstallAction(IInstallData data) {
		super("SpmInstallAction");
		this.data = data;
	}

	@Override
	public void run(IProvisioningAgent agent, IInstallProduct product, IInstallMode mode, IProgressMonitor monitor) throws CoreException {
		// Recorded before the mode check, so the requested flag is kept even when the mode is not
		// install.
		boolean isInstall = (Boolean)data.getProperty(SPMModule.SPM_INSTALL);
		InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_REQUESTED, isInstall);
		
		if (mode.isInstall() && isInstall){
			monitor.beginTask("Installing packages", 1);
			
			String destPath = (String) data.getProperty(SPMModule.SPM_PATH);
			try {
				// SPM_IU must hold the unit chosen earlier and SPM_PATH the destination folder;
				// the sub-monitor takes this task's single work unit.
				SPMManager.getInstance().installPackages((IInstallableUnit)data.getProperty(SPMModule.SPM_IU), new Path(destPath), new SubProgressMonitor(monitor, 1));
				InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_OK, true);
			} catch (CoreException e) {
				InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_SPM_INSTALL_OK, false);
				Activator.getDefault().getLog().log(e.getStatus());
				
				// Tell the user that the packages have to be installed again
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(),
											"Error while installing packages",
											"Something went wrong while installing packages for Developer Studio.\n" +
											"Packages should be installed again from Developer Studio interface.");
						
					}
				});
			}
			
			// Reached on success and on failure alike, since the exception is not rethrown.
			monitor.done();
		}
	}

	@Override
	public InstallPhase getInstallPhase() {
		return IInstallAction.InstallPhase.INSTALL;
	}
}
