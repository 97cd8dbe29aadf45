// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.VersionedId;

import com.codesourcery.installer.IInstallDescription;

/** The description loaded from installer.properties; relative locations are taken from its folder. */
public class InstallDescription implements IInstallDescription {
	private final File folder;
	private final Properties props = new Properties();
	private URI[] metadata, artifacts;
	private IVersionedId[] roots, defaultRoots;
	private String productVersion;

	public InstallDescription(File file) throws IOException {
		folder = file.getAbsoluteFile().getParentFile();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		metadata = uris("eclipse.p2.metadata");
		artifacts = uris("eclipse.p2.artifacts");
		roots = ids("eclipse.p2.optionalRoots");
		defaultRoots = ids("eclipse.p2.optionalRootsDefault");
	}

	private List<String> list(String key) {
		List<String> l = new ArrayList<>();
		for (String s : props.getProperty(key, "").split(","))
			if (!s.isBlank())
				l.add(s.trim());
		return l;
	}

	private URI[] uris(String key) {
		return list(key).stream().map(s -> resolve(URI.create(s.replace(" ", "%20")))).toArray(URI[]::new);
	}

	private IVersionedId[] ids(String key) {
		// id or id:version
		return list(key).stream().map(s -> s.split(":", 2))
				.map(a -> new VersionedId(a[0], a.length > 1 ? a[1] : null)).toArray(IVersionedId[]::new);
	}

	/** @return the folder of the description file (the installer folder) */
	public File getFolder() {
		return folder;
	}

	/** @return uri itself when it has a scheme, else the path it names relative to the installer folder */
	public URI resolve(URI uri) {
		return uri.isAbsolute() ? uri : folder.toPath().resolve(uri.getPath()).toUri();
	}

	@Override
	public String getProperty(String name) {
		return props.getProperty(name);
	}

	@Override
	public URI[] getMetadataRepositories() {
		return metadata.clone();
	}

	@Override
	public void setMetadataRepositories(URI[] repositories) {
		metadata = repositories.clone();
	}

	@Override
	public URI[] getArtifactRepositories() {
		return artifacts.clone();
	}

	@Override
	public void setArtifactRepositories(URI[] repositories) {
		artifacts = repositories.clone();
	}

	@Override
	public IVersionedId[] getOptionalRoots() {
		return roots.clone();
	}

	@Override
	public void setOptionalRoots(IVersionedId[] roots) {
		this.roots = roots.clone();
	}

	@Override
	public IVersionedId[] getDefaultOptionalRoots() {
		return defaultRoots.clone();
	}

	@Override
	public void setDefaultOptionalRoots(IVersionedId[] roots) {
		defaultRoots = roots.clone();
	}

	@Override
	public void setProductVersionString(String version) {
		productVersion = version;
	}
}
