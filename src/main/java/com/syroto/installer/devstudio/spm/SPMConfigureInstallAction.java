/*
 * In install mode, when the configure choice is set, writes the package path chosen during install
 * into configuration/spm.properties under the product's install location. For a custom plain-HTTP
 * package repository it also records that repository in configuration/repo.properties. It shares
 * its IInstallData with the packages install action built by the same module. Write failures are
 * logged, not thrown, so the install goes on.
 */
package com.syroto.installer.devstudio.spm;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.Installer;
import com.codesourcery.installer.actions.AbstractInstallAction;
import com.syroto.installer.devstudio.Activator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * SPM Configure Install Action.
 *
 */
public class SPMConfigureInstallAction extends AbstractInstallAction {
	/**
	 * Install data handed over by SPMModule; holds the configure flag and the package path under
	 * the SPMModule keys.
	 */
	private IInstallData data;
	
	protected SPMConfigureInstallAction(IInstallData data) {
		super("SpmConfigureAction");
		this.data = data;
	}

	@Override
	public void run(IProvisioningAgent agent, IInstallProduct product, IInstallMode mode, IProgressMonitor monitor) throws CoreException {
		// The flag must be present in the data, since it is unboxed straight to a boolean.
		boolean isConfigure = (Boolean)data.getProperty(SPMModule.SPM_CONFIGURE);
		
		if (mode.isInstall() && isConfigure){
			monitor.beginTask("Configuring Package install location", IProgressMonitor.UNKNOWN);
			IPath configPath = product.getInstallLocation().append("configuration");
			IPath targetFile = configPath.append("spm.properties");
			
			Properties props = new Properties();
			props.put("SPMInstalledRepository", data.getProperty(SPMModule.SPM_PATH));
			
			// FileUtils.openOutputStream creates the configuration folder when it does not exist
			// yet.
			try (OutputStream out = FileUtils.openOutputStream(targetFile.toFile())) {
				props.store(out, "Properties for Package Manager");
			} catch (IOException e) {
				// Log the error and go on
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
			}
			
			// Write the repo.properties
			IInstallDescription d = Installer.getDefault().getInstallManager().getInstallDescription();
			String spmURL = d.getProperty("ds.spm.repo");
			String spmCustom = d.getProperty("ds.spm.custom");
			if (spmURL != null && spmURL.startsWith("http://") && spmCustom != null && spmCustom.equals("yes")) {
				IPath repoFile = configPath.append("repo.properties");				
				Properties repoProps = new Properties();
				repoProps.put("repo.0.url", spmURL);				
				try (OutputStream out = FileUtils.openOutputStream(repoFile.toFile())) {
					repoProps.store(out, "Properties for Repositories Manager");
				} catch (IOException e) {
					// Log the error and go on
					Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
				}				
			}
			
			monitor.done();
		}
	}

	@Override
	public InstallPhase getInstallPhase() {
		// Runs in the post-install phase, whereas the packages action uses INSTALL.
		return IInstallAction.InstallPhase.POST_INSTALL;
	}
}
