/*
 * Installs or uninstalls the native drivers that belong to the chosen hardware module. The module
 * id is read from the install data under HWModule.MODULE. Candidates are then taken from
 * DriversManager, and only those whose ds.driver.<ID> property is true are kept. Each kept driver
 * is fetched and installed, or uninstalled and cleaned up, using one unit of progress.
 */
package com.syroto.installer.devstudio.drivers;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.syroto.installer.devstudio.hw.HWModule;
import com.syroto.installer.devstudio.utils.NativeInstallAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class DriversInstallAction extends NativeInstallAction {

    public DriversInstallAction(IInstallData data) {
        super("DriverAction", data);
    }

    @Override
    public void run(IProvisioningAgent agent, IInstallProduct product, IInstallMode mode, IProgressMonitor monitor) throws CoreException {

        // get module
        String module = (String) data.getProperty(HWModule.MODULE);

        // build list of drivers to install
        List<DriverInfo> driversToInstall = new ArrayList<DriverInfo>();
        // The list holds the drivers for this module followed by the drivers for "all". A driver
        // listed under both appears twice.
        for (DriverInfo di : DriversManager.getInstance().getDriversForModule(module)) {
            // Every candidate needs a Boolean property set under this key, because unboxing a
            // missing value throws a NullPointerException.
            if ((Boolean) data.getProperty(DriversModule.DRIVER_PREFIX + di.getID())) {
                driversToInstall.add(di);
            }
        }

        if (mode.isInstall()) {
            // The total work equals the number of selected drivers, and each SubProgressMonitor
            // uses one unit. For example, three drivers make three units.
            monitor.beginTask("Installing drivers", driversToInstall.size());
            for (DriverInfo di : driversToInstall) {
                IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);

                // fetch information
                String installerURL = di.getPath();
                String installerEXE = di.getExeName();
                String args = di.getArgs();

                // start installation
                fetchAndInstall(product, di.getLabel(), subMonitor, installerURL, installerEXE, args);

            }
            monitor.done();
        } else {
            // Uninstalling needs only the driver label and exe name; path and args are not read.
            monitor.beginTask("Uninstalling drivers", driversToInstall.size());
            for (DriverInfo di : driversToInstall) {
                IProgressMonitor subMonitor = new SubProgressMonitor(monitor, 1);

                // start uninstall
                uninstallAndClean(product, di.getLabel(), subMonitor, di.getExeName());
            }
            monitor.done();
        }
    }

    @Override
    public IInstallAction.InstallPhase getInstallPhase() {
        return IInstallAction.InstallPhase.INSTALL;
    }

}
