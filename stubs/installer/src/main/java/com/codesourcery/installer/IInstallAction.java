// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

/** An action run on Finish; the host runs every INSTALL action, then every POST_INSTALL one. */
public interface IInstallAction {
	enum InstallPhase {
		INSTALL, POST_INSTALL
	}

	String getId();

	void run(IProvisioningAgent agent, IInstallProduct product, IInstallMode mode, IProgressMonitor monitor)
			throws CoreException;

	InstallPhase getInstallPhase();
}
