/*
 * Adds the registration step to the installer by contributing one page that collects the user's
 * details and one action that later writes them out. The four key constants link the two: the page
 * stores each field under its key and the action reads the same keys back.
 */
package com.syroto.installer.devstudio.userinfo;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallWizardPage;

import java.util.ArrayList;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

public class UserInfoModule extends AbstractInstallModule {

	public final static String FIRST_NAME = "ds.user.firstName";
	public final static String LAST_NAME = "ds.user.lastName";
	public final static String COMP_NAME = "ds.user.compName";
	public final static String COUNTRY = "ds.user.country";

	@Override
	public IInstallWizardPage[] getInstallPages(IInstallMode installMode) {
		ArrayList<IInstallWizardPage> pages = new ArrayList<IInstallWizardPage>();
		pages.add(new UserInfoPage());
		return pages.toArray(new IInstallWizardPage[pages.size()]);
	}

	@Override
	public IInstallAction[] getInstallActions(IProvisioningAgent agent, IInstallData data,
			IInstallMode installMode) {
		ArrayList<IInstallAction> actions = new ArrayList<IInstallAction>();
		// The action gets the same install data object that the page fills.
		actions.add(new UserInfoInstallAction(data));
		return actions.toArray(new IInstallAction[actions.size()]);
	}

}
