// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

import org.eclipse.core.runtime.IPath;

/** The product being installed; both locations are the folder chosen for the install. */
public interface IInstallProduct {
	IPath getLocation();

	IPath getInstallLocation();
}
