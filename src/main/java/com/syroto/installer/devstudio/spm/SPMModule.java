/*
 * Contributes the SPM part of the installer: one wizard page and two actions that share the same
 * IInstallData. The packages install action comes first and the configure action second in the
 * returned array. The constants are the keys under which the data and the install description
 * carry the SPM choices.
 */
package com.syroto.installer.devstudio.spm;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallWizardPage;

import java.util.ArrayList;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * Declare and implement the SPM action regarding installation module.
 *
 */
public class SPMModule extends AbstractInstallModule {
	/**
	 * Keys shared with the actions; they read INSTALL, CONFIGURE, PATH and IU from the install
	 * data.
	 */
	public static final String SPM_LABEL = "ds.spm.label";
	public static final String SPM_INSTALL = "ds.spm.install";
	public static final String SPM_CONFIGURE = "ds.spm.configure";
	public static final String SPM_PATH = "ds.spm.path";
	public static final String SPM_IU = "ds.spm.iu";
			
	@Override
	public IInstallWizardPage[] getInstallPages(IInstallMode installMode) {
		ArrayList<IInstallWizardPage> pages = new ArrayList<IInstallWizardPage>();
		pages.add(new SPMPage());
		
		return pages.toArray(new IInstallWizardPage[pages.size()]);
	}

	@Override
	public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data, IInstallMode installMode) {
		ArrayList<IInstallAction> actions = new ArrayList<IInstallAction>();
		// Both actions receive the same data object, so whatever the page stores there reaches
		// each of them.
		actions.add(new SPMPackagesInstallAction(data));
		actions.add(new SPMConfigureInstallAction(data));		
		return actions.toArray(new IInstallAction[actions.size()]);
	}
}
