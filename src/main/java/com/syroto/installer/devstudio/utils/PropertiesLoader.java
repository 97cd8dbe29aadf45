package com.syroto.installer.devstudio.utils;

import com.syroto.installer.devstudio.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class PropertiesLoader {
	
	private static PropertiesLoader instance;
	
	/** Keys: URL or path of a properties file<br/>Values: properties*/
	private Map<String, Properties> loadedProperties = new HashMap<String, Properties>();
	
	public static final String PROPS_LIST_DELIMITERS = "[, \n]";

	public static PropertiesLoader getInstance() {
		if (instance == null) {
			instance = new PropertiesLoader();
		}
		return instance;
	}
	
	public Properties getProperties(String path, IProgressMonitor monitor) {
		monitor.beginTask("Loading properties from " + path, IProgressMonitor.UNKNOWN);
		Properties props = loadedProperties.get(path);
		if (props == null) {
			/*
			 * Reading a remote properties file may fail with a
			 * java.net.SocketTimeoutException: Read timed out
			 * We'll here try to re-load properties file up to 10 times, if we got this kind of error.
			 */
			int triesCount = 1;
			while (triesCount <= 10) {
				props = new Properties();
				BufferedReader in = null;
				try {
					if (path.startsWith("http://") || path.startsWith("https://")) {
						URL propertiesURL = new URL(path);
						in = new BufferedReader(new InputStreamReader(propertiesURL.openStream()));
					} else {// this else-block supposes it's a local file path
						IPath propertiesPath = new Path(path);
						if (!propertiesPath.isAbsolute()) {
							propertiesPath = getPlatformFolder().append(path);
						}
						in = new BufferedReader(new InputStreamReader(FileUtils.openInputStream(propertiesPath.toFile())));
					}
					props.load(in);
					loadedProperties.put(path, props);
					break;
				} catch (Exception e) {
					if (e instanceof SocketTimeoutException) {
						Activator.getDefault().getLog().log(new Status(IStatus.WARNING, Activator.PLUGIN_ID, "Try " + triesCount
								+ " failed: " + e.getMessage(), e));
						triesCount++;
					} else {
						Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
						break;
					}
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}
		monitor.done();
		return props;
	}
	
	/**
	 * Gets the Eclipse root location folder, i.e. the folder where the Eclipse executable is,
	 * not the workspace.
	 */
	public static IPath getPlatformFolder() {
		URL url = Platform.getInstallLocation().getURL();
		try {
			url = FileLocator.toFileURL(url);
		} catch (IOException e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
		}
		return new Path(url.toExternalForm().replace("file:", ""));
	}
}
