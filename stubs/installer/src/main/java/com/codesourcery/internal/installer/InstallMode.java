// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import com.codesourcery.installer.IInstallMode;

public class InstallMode implements IInstallMode {
	private final boolean install;

	public InstallMode(boolean install) {
		this.install = install;
	}

	@Override
	public boolean isInstall() {
		return install;
	}
}
