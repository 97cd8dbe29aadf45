// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

import org.eclipse.jface.wizard.IWizardPage;

/** A page contributed by a module to the installer wizard. */
public interface IInstallWizardPage extends IWizardPage {
	/** Called each time the page is entered. */
	void setActive(IInstallData data);

	/** Called when the page is left forward. */
	void saveInstallData(IInstallData data);
}
