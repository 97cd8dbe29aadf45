// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.activator;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

/** Per plug-in helper: a logger to the plug-in's Eclipse log and a bundle entry resolver. */
public class ActivatorHelperWithoutTrace<T extends Plugin> {

	private final String pluginId;
	private volatile T instance;
	private final Logger logger = new Logger();
	private final ResourceResolver resolver = new ResourceResolver();

	public ActivatorHelperWithoutTrace(String pluginId) {
		this.pluginId = pluginId;
	}

	public void setInstance(T instance) {
		this.instance = instance;
	}

	public Logger zlogger() {
		return logger;
	}

	public ResourceResolver resourceResolver() {
		return resolver;
	}

	/** Writes to the plug-in's log (to this bundle's log while the plug-in is not started). */
	public class Logger {

		public void logInfo(String msg) {
			log(IStatus.INFO, msg, null);
		}

		public void logWarning(String msg, Throwable e) {
			log(IStatus.WARNING, msg, e);
		}

		public void logError(String msg) {
			log(IStatus.ERROR, msg, null);
		}

		public void logError(String msg, Throwable e) {
			log(IStatus.ERROR, msg, e);
		}

		public void logException(Throwable e) {
			log(IStatus.ERROR, String.valueOf(e), e);
		}

		public void logStatus(IStatus status) {
			T p = instance;
			ILog log = p != null ? p.getLog() : Platform.getLog(FrameworkUtil.getBundle(ActivatorHelperWithoutTrace.class));
			log.log(status);
		}

		private void log(int severity, String msg, Throwable e) {
			logStatus(new Status(severity, pluginId, msg, e));
		}
	}

	/** Resolves entries of the plug-in's bundle to file system paths. */
	public class ResourceResolver {

		/** @return the entry as a file path (extracted if needed), or null when it is missing */
		public IPath resolveBundleResourcePath(String path) {
			T p = instance;
			URL entry = p != null ? p.getBundle().getEntry(path) : null;
			if (entry == null)
				return null;
			try {
				return Path.fromOSString(FileLocator.toFileURL(entry).getPath());
			} catch (IOException e) {
				logger.logException(e);
				return null;
			}
		}
	}
}
