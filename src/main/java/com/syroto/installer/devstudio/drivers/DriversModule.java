/*
 * Registers the driver install action with the installer and fills the DriversManager singleton
 * with the driver descriptor as soon as the module is built.
 */
package com.syroto.installer.devstudio.drivers;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class DriversModule extends AbstractInstallModule {

    public static final String DRIVER_PREFIX = "ds.driver.";

    public DriversModule() {
        // Each load call appends to the existing per-module lists, so building this module twice
        // would list every driver twice.
        DriversManager.getInstance().load(new NullProgressMonitor());
    }

    @Override
    public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data, IInstallMode installMode) {

        List<IInstallAction> actions = new ArrayList<IInstallAction>();
        actions.add(new DriversInstallAction(data));
        return actions.toArray(new IInstallAction[actions.size()]);
    }
}
