/*
 * After installation, writes the four registration values the wizard page collected into
 * user.properties under the product's configuration folder. The install data object is read only
 * when run is called, so it holds whatever the page had saved by then.
 */
package com.syroto.installer.devstudio.userinfo;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.actions.AbstractInstallAction;
import com.syroto.installer.devstudio.Activator;

import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;

/**
 * Install action used to store the gathered user info in a config file.
 *
 */
@SuppressWarnings("restriction")
public class UserInfoInstallAction extends AbstractInstallAction
{
	private IInstallData data;

	protected UserInfoInstallAction(IInstallData data) {
		super("UserInfoAction");
		this.data = data;
	}

	@Override
	public void run(IProvisioningAgent agent, IInstallProduct product,
			IInstallMode mode, IProgressMonitor monitor) throws CoreException {
		// Does nothing in other modes, such as uninstall.
		if (mode.isInstall()) {
			monitor.beginTask("Storing user information", IProgressMonitor.UNKNOWN);

			IPath targetFile = product.getInstallLocation().append("configuration").append("user.properties");
			StringBuffer infoBuffer = new StringBuffer();
			// Each value is inserted as-is by %s, so a property that was never set is written as
			// the text null.
			infoBuffer.append(String.format("firstName=%s\n", data.getProperty(UserInfoModule.FIRST_NAME)));
			infoBuffer.append(String.format("lastName=%s\n", data.getProperty(UserInfoModule.LAST_NAME)));
			infoBuffer.append(String.format("companyName=%s\n", data.getProperty(UserInfoModule.COMP_NAME)));
			infoBuffer.append(String.format("country=%s\n", data.getProperty(UserInfoModule.COUNTRY)));

			// A write failure is only logged, so the installation carries on without the file.
			try {
				FileUtils.writeStringToFile(targetFile.toFile(), infoBuffer.toString());
			} catch (IOException e) {
				Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
			}

			monitor.done();
		}
	}

	@Override
	public IInstallAction.InstallPhase getInstallPhase() {
		// Runs after the main installation, once the install location exists.
		return IInstallAction.InstallPhase.POST_INSTALL;
	}
}
