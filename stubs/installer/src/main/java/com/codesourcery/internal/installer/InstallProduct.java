// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import org.eclipse.core.runtime.IPath;

import com.codesourcery.installer.IInstallProduct;

/** The product: its location and install location are both the folder chosen for the install. */
public class InstallProduct implements IInstallProduct {
	private final IPath location;

	public InstallProduct(IPath location) {
		this.location = location;
	}

	@Override
	public IPath getLocation() {
		return location;
	}

	@Override
	public IPath getInstallLocation() {
		return location;
	}
}
