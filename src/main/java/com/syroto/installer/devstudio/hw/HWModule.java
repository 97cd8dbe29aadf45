/*
 * Adds the hardware selection page to the installer wizard. The module id chosen there is stored
 * under MODULE for the driver action to read.
 */
package com.syroto.installer.devstudio.hw;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallWizardPage;

import java.util.ArrayList;
import java.util.List;

public class HWModule extends AbstractInstallModule {
	
	/**
	 * This is the install data key that holds the selected module id.
	 */
	public static final String MODULE = "ds.module";
	
    @Override
    public IInstallWizardPage[] getInstallPages(IInstallMode installMode) {
        List<IInstallWizardPage> pages = new ArrayList<IInstallWizardPage>();
        pages.add(new HWPage());
        return pages.toArray(new IInstallWizardPage[pages.size()]);
    }
}
