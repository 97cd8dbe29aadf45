package com.syroto.installer.devstudio;

import com.syroto.commons.core.activator.ActivatorHelperWithoutTrace;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plugin life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Helper.
	 */
	public static final ActivatorHelperWithoutTrace<Activator> HELPER = new ActivatorHelperWithoutTrace<Activator>(
			"com.syroto.installer.devstudio");

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.syroto.installer.devstudio";

	// The shared instance
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// HELPER and plugin are set only after super.start returns, so neither exposes an instance
		// whose bundle failed to start.
		HELPER.setInstance(this);
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared in reverse order of start and before super.stop, so callers see null rather than
		// a stopping plugin.
		plugin = null;
		HELPER.setInstance(null);
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start and after stop.
		return plugin;
	}

}
