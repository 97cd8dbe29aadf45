package com.syroto.installer.devstudio;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.AbstractSplashHandler;

public class InstallerSplashHandler extends AbstractSplashHandler {

	private static final int F_LABEL_HORIZONTAL_INDENT = 200;

	private static final int F_COLUMN_COUNT = 1;

	/** Composite */
	private Composite fCompositeAbout = null;

	/*
	 * Empty constructor
	 */
	public InstallerSplashHandler() {
		// Empty
	}

	/**
	 * Init the splash
	 */
	@Override
	public void init(Shell splash) {
		// super.init stores the shell that getSplash returns, so it has to run before the
		// configure and create steps below.
		super.init(splash);
		// The shell is configured before createUI so the fill layout already governs the
		// composite. INHERIT_DEFAULT lets child widgets show the shell's background instead of
		// painting their own.
		configureUISplash();
		createUI();
		// Force the splash screen to layout
		splash.layout(true);
	}

	/**
	 * Create the UI
	 */
	private void createUI() {
		// Create area
		fCompositeAbout = new Composite(getSplash(), SWT.BORDER);
		// No horizontal margin and 10 pixels top and bottom, so the indent alone positions the
		// labels.
		GridLayoutFactory.fillDefaults().numColumns(F_COLUMN_COUNT).equalWidth(false).margins(0, 10).applyTo(fCompositeAbout);

		// The spacer is created first so it holds the top row; because it grabs all spare space,
		// the labels are pushed to the bottom.
		createUICompositeBlank();
		final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

		// Create the label : Copyright
		Label label = new Label(fCompositeAbout, SWT.NONE);
		label.setText("Copyright(c) Example Corp 2009-2015");
		label.setForeground(white);
		GridDataFactory.fillDefaults().indent(F_LABEL_HORIZONTAL_INDENT, 0).applyTo(label);

		// Create the label : Version
		label = new Label(fCompositeAbout, SWT.NONE);
		GridDataFactory.fillDefaults().indent(F_LABEL_HORIZONTAL_INDENT, 0).align(SWT.FILL, SWT.END).applyTo(label);
		StringBuffer versionDescription = new StringBuffer("Build id: ");
		// The version comes from the Bundle-Version manifest header of the bundle that defines the
		// running product.
		versionDescription.append(Platform.getProduct().getDefiningBundle().getHeaders().get("Bundle-Version"));
		label.setText(versionDescription.toString());
		label.setForeground(white);
	}

	/**
	 * Creates the UI compositeBlank.
	 */
	private void createUICompositeBlank() {
		Composite spanner = new Composite(fCompositeAbout, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans every column, which is one here, so it stays correct if the column count changes.
		data.horizontalSpan = F_COLUMN_COUNT;
		spanner.setLayoutData(data);
	}

	/**
	 * Configure the UI.
	 */
	private void configureUISplash() {
		getSplash().setLayout(new FillLayout());
		getSplash().setBackgroundMode(SWT.INHERIT_DEFAULT);
	}
}
