// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

import com.codesourcery.installer.ui.IInstallComponent;

public class InstallComponent implements IInstallComponent {
	private final IInstallableUnit unit;
	private boolean install;

	public InstallComponent(IInstallableUnit unit) {
		this.unit = unit;
	}

	@Override
	public IInstallableUnit getInstallUnit() {
		return unit;
	}

	@Override
	public boolean getInstall() {
		return install;
	}

	@Override
	public void setInstall(boolean install) {
		this.install = install;
	}

	@Override
	public String getName() {
		String name = unit.getProperty(IInstallableUnit.PROP_NAME, null);
		return name != null ? name : unit.getId();
	}

	@Override
	public String getDescription() {
		return unit.getProperty(IInstallableUnit.PROP_DESCRIPTION, null);
	}
}
