// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer.ui;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/** An optional root of the install description, found in its metadata repositories. */
public interface IInstallComponent {
	IInstallableUnit getInstallUnit();

	boolean getInstall();

	void setInstall(boolean install);

	/** @return the unit's name (org.eclipse.equinox.p2.name), else its id */
	String getName();

	/** @return the unit's description (org.eclipse.equinox.p2.description), may be null */
	String getDescription();
}
