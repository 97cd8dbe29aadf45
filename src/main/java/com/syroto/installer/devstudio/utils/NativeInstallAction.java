/*
 * Base for install actions that obtain a native installer, by downloading it or locating a local
 * file, and then run it as an external process. The outcome is reported through the downloadOK and
 * installOK fields. Subclasses call fetchAndInstall during installation and uninstallAndClean
 * during removal. They may override isExtract and doFinalInstallStep to add a step after the
 * installer runs. Problems are shown to the user in error dialogs on the UI thread rather than
 * thrown.
 */
package com.syroto.installer.devstudio.utils;

import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.actions.AbstractInstallAction;
import com.syroto.commons.core.monitoredprocess.MonitoredProcessFactory;
import com.syroto.commons.core.monitoredprocess.interfaces.IProcessStatus;
import com.syroto.installer.devstudio.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Generic installation action used for components requiring a native installer,
 * which has to be downloaded first.
 *
 */
@SuppressWarnings("restriction")
public abstract class NativeInstallAction extends AbstractInstallAction
{
	protected IInstallData data;
	/**
	 * Set once an installer file exists. installOK is set only when that installer also returned
	 * zero and any final step succeeded.
	 */
	protected boolean downloadOK = false;
	protected boolean installOK = false;

	public NativeInstallAction(String id, IInstallData data) {
		super(id);
		this.data = data;
	}

	protected void fetchAndInstall(IInstallProduct product,
			final String label, IProgressMonitor subMonitor,
			final String installerURL,
			String installerEXE, String installerArgs) throws CoreException {

		// Three units cover fetching, one covers running the installer, and one more covers the
		// final step when extraction is enabled.
		subMonitor.beginTask("Installing " + label, isExtract() ? 5 : 4);

		IPath fetchedInstallerCandidate = null;
		// Any URL starting with http, https included, is downloaded into the product location
		// under installerEXE. Anything else is a local path with any file: prefix removed, tried
		// first under the platform folder and then as given.
		if (installerURL.startsWith("http")) {
			fetchedInstallerCandidate = product.getLocation().append(installerEXE);

			FileDownloader fd = new FileDownloader(installerURL, fetchedInstallerCandidate.toFile());
			fd.download("Downloading " + label, new SubProgressMonitor(subMonitor, 3));
		}
		else {
			IPath candidate = PropertiesLoader.getPlatformFolder().append(installerURL.replace("file:", ""));
			if (!candidate.toFile().isFile())
			{
				candidate = new Path(installerURL.replace("file:", ""));
			}

			if (candidate.toFile().isFile()) {
				fetchedInstallerCandidate = candidate;
			}

			subMonitor.worked(3);
		}

		// A final copy is needed because the dialog Runnable below can only capture a final local.
		final IPath fetchedInstaller = fetchedInstallerCandidate;

		if (!subMonitor.isCanceled())
		{
			subMonitor.setTaskName((isExtract() ? "Extracting" : "Executing") + " installer for " + label);

			int res = -1;
			if ((fetchedInstaller != null) && fetchedInstaller.toFile().isFile())
			{
				downloadOK = true;
				fetchedInstaller.toFile().setExecutable(true);

				List<String> args = new ArrayList<String>();
				args.add(fetchedInstaller.toOSString());
				if (installerArgs != null)
				{
					// Arguments are split at each space, so a single argument cannot contain one.
					args.addAll(Arrays.asList(installerArgs.split(" ")));
				}

				try
				{
					Activator.HELPER.zlogger().logInfo("Executing: " + fetchedInstaller.toOSString() + (installerArgs != null ? (" " + installerArgs) : ""));
					IProcessStatus status = MonitoredProcessFactory.createLocalProcess(args).start().waitFor().getStatus();
					Activator.HELPER.zlogger().logStatus(status.toIStatus());
					res = status.getReturnCode();
				}
				catch (Exception e)
				{
					Activator.HELPER.zlogger().logException(e);
					res = -1;
				}
			}
			else {
				// syncExec blocks until the user closes the dialog. Setting res to 0 raises no
				// second dialog, and installOK stays false because downloadOK is false.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								"Error while downloading " + label,
								"Something went wrong while downloading " + label + ".\n" +
								"You may need to download and install it separately.");
					}
				});
				res = 0;
			}

			if (downloadOK) {
				if (res == 0) {
					installOK = true;
				}
				else {
					// The message gives the installer path so the user can run it again by hand.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(),
									"Error while installing " + label,
									"Something went wrong while installing " + label + ".\n" +
											"You may need to install it again separately.\n" +
											"\n" +
											"Fetched installer was stored in the following location:\n" +
											fetchedInstaller.toOSString());
						}
					});
				}
			}

			subMonitor.worked(1);

			if (downloadOK && installOK && isExtract() && !subMonitor.isCanceled())
			{
				subMonitor.setTaskName("Performing installation for " + label);
				// The final step's result replaces installOK.
				installOK = doFinalInstallStep();
				subMonitor.worked(1);
			}
		}
	}

	/**
	 * During uninstallation, the downloaded installer file is deleted.
	 */
	protected void uninstallAndClean(IInstallProduct product, String label,
			IProgressMonitor subMonitor, String installerEXE) {
		subMonitor.beginTask("Uninstalling " + label, 4);

		IPath fetchedInstaller = product.getLocation().append(installerEXE);

		subMonitor.setTaskName("Deleting installer: " + label);
		File file = fetchedInstaller.toFile();
		if (file.isFile()) {
			// Clears a read-only flag first, since some platforms refuse to delete read-only
			// files.
			file.setWritable(true);
			file.delete();
		}
		subMonitor.worked(1);
	}

	/**
	 * Inheriting action may return true if extraction is necessary
	 * and false otherwise.
	 *
	 * @return true if installer content needs to be extracted after
	 *         the download process
	 */
	protected boolean isExtract() {
		return false;
	}

	protected boolean doFinalInstallStep() {
		return true;
	}
}
