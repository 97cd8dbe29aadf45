// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.codesourcery.internal.installer.InstallManager;

/** The bundle activator. */
public class Installer extends AbstractUIPlugin {
	public static final String ID = "com.codesourcery.installer";
	private static Installer plugin;
	private final InstallManager installManager = new InstallManager();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Installer getDefault() {
		return plugin;
	}

	public InstallManager getInstallManager() {
		return installManager;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		// "COMPONENT": a 16x16 blue box with a dark border, drawn here instead of shipped as a file.
		ImageData img = new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img.setPixel(x, y, x < 2 || y < 2 || x > 13 || y > 13 ? 0x203050 : 0x5080C0);
		reg.put("COMPONENT", ImageDescriptor.createFromImageData(img));
	}
}
