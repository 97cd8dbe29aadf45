/*
 * Decides which actions the Boot2Docker step contributes. It returns a single
 * Boot2DockerInstallAction when the install data flag is Boolean true, and an empty array
 * otherwise.
 */
package com.syroto.installer.devstudio.boot2docker;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;

import java.util.ArrayList;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class Boot2DockerModule extends AbstractInstallModule {

	/**
	 * The same key is read again by Boot2DockerInstallAction.run.
	 */
	public static final String BOOT2DOCKER = "ds.boot2docker.install";
	
	@Override
	public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data, IInstallMode installMode) {
		ArrayList<IInstallAction> actions = new ArrayList<IInstallAction>();
		Object boot2dockerInstall = data.getProperty(BOOT2DOCKER);
		// A null check comes first, so a missing flag yields no action. A value that is not a
		// Boolean throws ClassCastException.
		if(boot2dockerInstall != null && ((Boolean) boot2dockerInstall)) {
			actions.add(new Boot2DockerInstallAction(data));
		}
		return actions.toArray(new IInstallAction[actions.size()]);
	}
	
}
