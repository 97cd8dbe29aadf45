// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

public interface IInstallMode {
	/** @return true when installing, false when uninstalling */
	boolean isInstall();
}
