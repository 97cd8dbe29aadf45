package com.syroto.installer.devstudio.vbox;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;

import java.util.ArrayList;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * VirtualBox installation module, adding the VirtualBox install action when it was requested.
 */
public class VBoxModule extends AbstractInstallModule {
	public static final String VBOX = "ds.vbox.install";

	public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data, IInstallMode installMode) {
		
		ArrayList<IInstallAction> actions = new ArrayList<IInstallAction>();
		
		// add vbox install pack action
		Object value = data.getProperty(VBOX);
		
		if (value != null && ((Boolean) value)) {
			actions.add(new VBoxInstallAction(data));
		}
		
		// construct array and return
		return actions.toArray(new IInstallAction[actions.size()]);
	}	
}
