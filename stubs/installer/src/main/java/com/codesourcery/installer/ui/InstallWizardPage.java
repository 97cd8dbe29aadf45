// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer.ui;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallWizardPage;

/** Base of the installer's wizard pages: the contents above a busy label shown on demand. */
public abstract class InstallWizardPage extends WizardPage implements IInstallWizardPage {
	private Label busyLabel;

	protected InstallWizardPage(String pageName, String title) {
		super(pageName, title, null);
	}

	/** Creates the page's contents in a composite with a one-column GridLayout. */
	public abstract Control createContents(Composite parent);

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		createContents(area);
		busyLabel = new Label(area, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.END, true, false);
		gd.exclude = true;
		busyLabel.setLayoutData(gd);
		busyLabel.setVisible(false);
		setControl(area);
	}

	@Override
	public void setActive(IInstallData data) {
	}

	@Override
	public void saveInstallData(IInstallData data) {
	}

	public void showBusy(String message) {
		setBusy(message, true);
	}

	public void hideBusy() {
		setBusy("", false);
	}

	private void setBusy(String message, boolean busy) {
		if (busyLabel == null || busyLabel.isDisposed())
			return;
		busyLabel.setText(message);
		((GridData) busyLabel.getLayoutData()).exclude = !busy;
		busyLabel.setVisible(busy);
		busyLabel.getParent().layout(true);
	}
}
