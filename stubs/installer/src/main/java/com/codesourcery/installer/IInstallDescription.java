// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.IVersionedId;

/** The install description (installer.properties of the installer folder). */
public interface IInstallDescription {
	String getProperty(String name);

	URI[] getMetadataRepositories();

	void setMetadataRepositories(URI[] repositories);

	URI[] getArtifactRepositories();

	void setArtifactRepositories(URI[] repositories);

	IVersionedId[] getOptionalRoots();

	void setOptionalRoots(IVersionedId[] roots);

	IVersionedId[] getDefaultOptionalRoots();

	void setDefaultOptionalRoots(IVersionedId[] roots);

	void setProductVersionString(String version);
}
