// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Holds the install description and the install location. A test may call
 * {@link #loadInstallDescription(File)} and {@link #setInstallLocation(IPath)} itself.
 */
public class InstallManager {
	public static final String DESCRIPTION_FILE = "installer.properties";
	private InstallDescription description;
	private IPath installLocation;

	/** @return the installer folder, Platform.getInstallLocation() */
	public static File getInstallerFolder() {
		return new File(Platform.getInstallLocation().getURL().getPath());
	}

	/** Loads a description; the install location becomes its install.location, else <its folder>/install. */
	public synchronized InstallDescription loadInstallDescription(File file) throws IOException {
		description = new InstallDescription(file);
		String location = description.getProperty("install.location");
		installLocation = new Path(description.getFolder().toPath()
				.resolve(location == null || location.isBlank() ? "install" : location.trim()).normalize().toString());
		return description;
	}

	/** @return the description; the first call without one loads the installer folder's, if any */
	public synchronized InstallDescription getInstallDescription() {
		File file = new File(getInstallerFolder(), DESCRIPTION_FILE);
		if (description == null && file.isFile()) {
			IPath location = installLocation;
			try {
				loadInstallDescription(file);
			} catch (IOException e) {
				Platform.getLog(InstallManager.class).error("Cannot load " + file, e);
			}
			if (location != null)
				installLocation = location;
		}
		return description;
	}

	public synchronized IPath getInstallLocation() {
		if (installLocation == null)
			getInstallDescription();
		return installLocation;
	}

	/** Overrides the install location. */
	public synchronized void setInstallLocation(IPath location) {
		installLocation = location;
	}
}
