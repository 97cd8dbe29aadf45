// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/** A module registered through the extension point com.codesourcery.installer.modules. */
public abstract class AbstractInstallModule {
	/** @return the module's pages; the host accepts null */
	public IInstallWizardPage[] getInstallPages(IInstallMode installMode) {
		return new IInstallWizardPage[0];
	}

	/** @return the module's actions; the host accepts null */
	public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data, IInstallMode installMode) {
		return new IInstallAction[0];
	}
}
