/*
 * Runs a wizard page where the user picks the software packages for the selected hardware module
 * and a destination folder for them. When the page opens for a new module, a background job asks
 * SPMManager for the module's top unit, its container and its contained units. From these it
 * builds a text label and one package entry. Back on the UI thread, the job fills the panel, sizes
 * the scroll area, sets a default path and validates it. validatePath decides whether the package
 * panel is enabled and fully selected. saveInstallData and getInstallSummary move those choices,
 * together with the VBox and driver flags, into the shared install data.
 */
package com.syroto.installer.devstudio.spm;

import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.Installer;
import com.codesourcery.installer.ui.IInstallComponent;
import com.codesourcery.installer.ui.IInstallSummaryProvider;
import com.codesourcery.installer.ui.InstallWizardPage;
import com.codesourcery.internal.installer.InstallComponent;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.drivers.DriverInfo;
import com.syroto.installer.devstudio.drivers.DriversManager;
import com.syroto.installer.devstudio.drivers.DriversModule;
import com.syroto.installer.devstudio.hw.HWManager;
import com.syroto.installer.devstudio.hw.HWModule;
import com.syroto.installer.devstudio.utils.InstallerUtils;
import com.syroto.installer.devstudio.vbox.VBoxModule;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SPMPage extends InstallWizardPage implements IInstallSummaryProvider {
	/**
	 * Static, so it is shared by every instance; null until the first setActive, and a differing
	 * module triggers a reload.
	 */
	protected static String lastSeenModule = null;
	/**
	 * Holds the data from the latest setActive or saveInstallData; getInstallSummary reads only
	 * from it, so one of those must have run first.
	 */
	private static IInstallData persistedData;
	protected Text installPath;
	protected Button installBrowser;
	/**
	 * Top unit from the last load that found one; saved under SPM_IU.
	 */
	protected IInstallableUnit lastFetchedIU;
	/**
	 * Computed in manageVBoxComponent and written back into the install data by saveVBoxData.
	 */
	private static boolean isVBoxInstallEnabled;
	private final static int COMPONENTS_MARGIN = 2;
	/**
	 * Added to the panel height when sizing the scroll area, leaving room for the expand item's
	 * header row.
	 */
	private final static int COMPONENT_HEADER_HEIGHT = 45;
	/**
	 * Maps each driver ID to its install flag, filled by manageDriverComponents and read by
	 * saveDriversData.
	 */
	private static Map<String, Boolean> isDriverInstallEnabled = new HashMap<String, Boolean>();
	private ComponentsPanel packagePanel;
	private ExpandItem packExpandItem;
	protected ScrolledComposite componentContainer;
	private ExpandBar componentsBar;
	/**
	 * Null until a load finds a top unit; it holds the container line followed by tab-indented
	 * contained lines. Null or empty means no packages, which validatePath checks.
	 */
	private String spmLabel = null;

	public SPMPage() {
		super("SPMPage", "Packages");
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.codesourcery.installer.ui.IInstallWizardPage#createContents
	 *      (org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public Control createContents(Composite parent) {
		final Composite area = new Composite(parent, SWT.NULL);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		area.setLayout(new GridLayout(1, false));
		Label text = new Label(area, SWT.NULL);
		text.setText("Install the latest software package on your host PC to upgrade target and compile apps:");
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Expands to fill the space; setMinHeight and setMinWidth after loading make scroll bars
		// appear when the area is smaller than the content.
		componentContainer = new ScrolledComposite(area, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		componentContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		componentContainer.setExpandHorizontal(true);
		componentContainer.setExpandVertical(true);

		componentsBar = new ExpandBar(componentContainer, SWT.NONE);
		componentsBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		componentsBar.setSpacing(COMPONENTS_MARGIN);

		componentsBar.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// Children inherit the list background colour so the panel matches the bar.
		componentsBar.setBackgroundMode(SWT.INHERIT_DEFAULT);

		componentContainer.setContent(componentsBar);

		packExpandItem = new ExpandItem(componentsBar, SWT.NONE);
		packExpandItem.setText("Packages");
		packExpandItem.setImage(Installer.getDefault().getImageRegistry().get("COMPONENT"));

		packagePanel = new ComponentsPanel(componentsBar);
		packagePanel.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The path field and browse button stay usable only while at least one package is
				// selected.
				boolean checked = !event.getSelection().isEmpty();
				installPath.setEnabled(checked);
				installBrowser.setEnabled(checked);
			}
		});

		packExpandItem.setControl(packagePanel);

		// Assigned after the listener above is built; the listener reads the field only when an
		// event fires.
		installPath = addDestPath(area, "Install path for packages:");
		// setActive sets this back to false while packages load.
		setPageComplete(true);
		return area;
	}

	/**
	 * Creates the destination path row with a text field and a browse button.
	 *
	 * @param parent
	 *            parent composite of the row
	 * @param label
	 *            dest path label
	 * @return the destination path text field
	 */
	private Text addDestPath(Composite parent, String label) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(comp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(comp);


		Label lab = new Label(comp, SWT.NONE);
		lab.setText(label);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lab);

		Text toCreate = new Text(comp, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(toCreate);
		toCreate.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Every edit revalidates, including the setText calls made by the browse button
				// and the load job.
				validatePath();
			}
		});
		Button browse = new Button(comp, SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(browse);
		browse.setText("...");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(Display.getDefault().getActiveShell());
				dd.setText("Select the path where packages will be installed");
				String destPath = dd.open();
				// open returns null on cancel, leaving the current path unchanged.
				if (destPath != null)
					installPath.setText(destPath);
			}
		});
		// Stored so the panel's selection listener can enable and disable it.
		this.installBrowser = browse;
		return toCreate;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.codesourcery.installer.ui.IInstallWizardPage#setActive(com.
	 *      codesourcery.installer.IInstallData)
	 */
	@Override
	public void setActive(IInstallData data) {
		super.setActive(data);
		persistedData = data;
		final String storedModule = (String) data.getProperty(HWModule.MODULE);
		// Reloads only on the first activation or after a module change; returning with the same
		// module keeps the earlier panel, path and label.
		if (lastSeenModule == null || !storedModule.equals(lastSeenModule)) {
			lastSeenModule = storedModule;
			spmLabel = null;
			// Clears the recorded SDK name so a module without packages does not keep the previous
			// one.
			InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_SPM_SDK_NAME, null);
			// Stays incomplete until the job's UI callback runs validatePath.
			setPageComplete(false);
			showBusy("Loading packages information...");
			Job loadSPMData = new Job("SPM Loading") {

				@Override
				@SuppressWarnings("synthetic-access")
				protected IStatus run(IProgressMonitor monitor) {
					StringBuilder buff = new StringBuilder();
					final List<IInstallComponent> allPackages = new ArrayList<IInstallComponent>();
					try {
						IInstallableUnit mainIU = SPMManager.getInstance().getTopUnitForModule(lastSeenModule);
						if (mainIU != null) {
							final IInstallableUnit container = SPMManager.getInstance().getContainerUnit(mainIU);
							final List<IInstallableUnit> contained = SPMManager.getInstance().getContainedUnits(mainIU);
							if (container != null) {
								// For example, a container named "Foo SDK feature" at version
								// 1.2.0 gives "Foo SDK (1.2.0)".
								String sdkName = processName(container) + " ("
										+ container.getVersion().toString() + ")";
								InstallerUtils.recordInstallData(InstallerUtils.INSTALL_DATA_SPM_SDK_NAME, sdkName);
								buff.append(sdkName + '\n');

								// A single panel entry wraps the container; its description lists
								// each contained unit on its own line.
								allPackages.add(new InstallComponent(container) {

									@Override
									public String getDescription() {
										StringBuilder sb = new StringBuilder();
										for (IInstallableUnit iu : contained) {
											sb.append(SPMPage.this.processName(iu) + " ("
													+ iu.getVersion().toString() + ")\n");
										}
										return sb.toString();
									}

									@Override
									public String getName() {
										return processName(super.getName());
									}
								});
							}
							// Builds a label such as "Foo SDK (1.2.0)\n\tBar (2.0.0)\n". It is
							// only set when a top unit exists; otherwise spmLabel stays null from
							// the reset above.
							if (contained != null)
								for (IInstallableUnit iu : contained)
									buff.append("\t" + processName(iu) + " (" + iu.getVersion().toString() + ")\n");
							lastFetchedIU = mainIU;
							spmLabel = buff.toString();
						}
					} catch (Exception e) {
						Activator.getDefault().getLog().log(
								new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
					}
					// syncExec blocks the job until the UI is updated; this is skipped if the
					// shell is gone.
					if (getShell() != null && !getShell().isDisposed())
						getShell().getDisplay().syncExec(new Runnable() {

							@Override
							public void run() {
								hideBusy();
								packagePanel.setComponents(allPackages
										.toArray(new IInstallComponent[] {}), true, false);

								// The minimum height is the header, plus the preferred panel
								// height, plus the spacing: for example 45 + 120 + 2 = 167.
								Point requiredSize = packagePanel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
								packExpandItem.setHeight(requiredSize.y);
								packExpandItem.setExpanded(true);
								componentsBar.getParent().layout(true);
								componentContainer.setMinHeight(COMPONENT_HEADER_HEIGHT + requiredSize.y
										+ componentsBar.getSpacing());
								componentContainer.setMinWidth(requiredSize.x);
								// The default path is the install location plus "Packages";
								// validatePath then applies the page state for the freshly loaded
								// label.
								installPath.setText(Installer.getDefault().getInstallManager().getInstallLocation()
										.append("Packages").toOSString());
								validatePath();
							}
						});
					return Status.OK_STATUS;
				}
			};
			loadSPMData.schedule();
		}
		// Runs on every activation, not just when the module changes.
		manageVBoxComponent(data);
		manageDriverComponents(data, storedModule);
	}

	private String processName(IInstallableUnit iu) {
		// Reads the standard p2 name property of the unit.
		return processName(iu.getProperty("org.eclipse.equinox.p2.name"));
	}

	private String processName(String name) {
		// Removes every occurrence: "Tools feature" becomes "Tools".
		return name.replace(" feature", "");
	}

	private void manageVBoxComponent(IInstallData data) {
		IInstallComponent vboxComponent = InstallerUtils.getComponent(InstallerUtils.VBOX_COMPONENT);
		if (vboxComponent != null) {
			Object persisted = data.getProperty(VBoxModule.VBOX);

			// Since && binds tighter than ||, this reads: already marked, or persisted true. The
			// persisted value is then cleared, so later activations depend on the component's own
			// flag until saveVBoxData writes it back.
			isVBoxInstallEnabled = vboxComponent.getInstall() || persisted != null && (Boolean) persisted;
			vboxComponent.setInstall(isVBoxInstallEnabled);
			// reset the persisted property
			data.setProperty(VBoxModule.VBOX, false);
		}
	}

	private void manageDriverComponents(IInstallData data, String module) {
		for (DriverInfo di : DriversManager.getInstance().getDriversForModule(module)) {
			IInstallComponent driverComponent = InstallerUtils.getComponent(di.getRootIU());
			if (driverComponent != null) {
				Object persisted = data.getProperty(DriversModule.DRIVER_PREFIX + di.getID());

				// Uses the same rule as the VBox flag, applied per driver ID.
				isDriverInstallEnabled.put(di.getID(), driverComponent.getInstall() || persisted != null
						&& (Boolean) persisted);
				driverComponent.setInstall(isDriverInstallEnabled.get(di.getID()));
				data.setProperty(DriversModule.DRIVER_PREFIX + di.getID(), false);
				// Fills in a missing IU from the matching component.
				if (di.getIU() == null)
					di.setIU(driverComponent.getInstallUnit());
			}
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.codesourcery.installer.ui.InstallWizardPage#saveInstallData
	 *      (com.codesourcery.installer.IInstallData)
	 */
	@Override
	public void saveInstallData(IInstallData data) {
		data.setProperty(SPMModule.SPM_LABEL, spmLabel);
		// Install is true only when something is selected.
		data.setProperty(SPMModule.SPM_INSTALL, !packagePanel.getSelection().isEmpty());
		data.setProperty(SPMModule.SPM_PATH, installPath.getText());
		// Configure is also true when the panel is disabled. That covers a non-empty target folder
		// (path set, nothing installed) and the no-packages case.
		data.setProperty(SPMModule.SPM_CONFIGURE, !packagePanel.getSelection().isEmpty()
				|| !packagePanel.getEnabled());
		data.setProperty(SPMModule.SPM_IU, lastFetchedIU);
		persistedData = data;
		// Takes the product version from the devstudio.product component, which is assumed to be
		// registered.
		IInstallComponent ds = InstallerUtils.getComponent("devstudio.product");
		Installer
				.getDefault()
				.getInstallManager()
				.getInstallDescription()
				.setProductVersionString(ds.getInstallUnit().getVersion().toString());
	}

	private void saveVBoxData(IInstallData data) {
		IInstallComponent vboxComponent = InstallerUtils.getComponent(InstallerUtils.VBOX_COMPONENT);
		if (vboxComponent != null) {
			// Unchecks the component and moves the chosen value into the data, where
			// manageVBoxComponent restores it on the next activation.
			vboxComponent.setInstall(false);
			data.setProperty(VBoxModule.VBOX, isVBoxInstallEnabled);
		}
	}

	private void saveDriversData(IInstallData data) {
		// Uses the last loaded module, matching the drivers handled in setActive.
		for (DriverInfo di : DriversManager.getInstance().getDriversForModule(lastSeenModule)) {
			IInstallComponent driver = InstallerUtils.getComponent(di.getRootIU());
			if (driver != null) {
				driver.setInstall(false);
				data.setProperty(DriversModule.DRIVER_PREFIX + di.getID(),
						isDriverInstallEnabled.get(di.getID()));
			}
		}
	}

	@Override
	public String getInstallSummary() {
		// Building the summary has side effects: it unchecks the VBox and driver components and
		// records their flags in the persisted data.
		saveVBoxData(persistedData);
		saveDriversData(persistedData);
		StringBuffer buff = new StringBuffer();
		buff.append("<b>Packages:</b>");
		buff.append("\n\t");
		// These casts rely on saveInstallData having stored the Boolean values.
		if ((Boolean) persistedData.getProperty(SPMModule.SPM_CONFIGURE))
			buff.append("Packages path will be configured to <b>"
					+ persistedData.getProperty(SPMModule.SPM_PATH) + "</b>\n\t");
		// Indents the label one more level: "A (1)\n\tB (2)\n" becomes "A (1)\n\t\tB (2)\n\t".
		if ((Boolean) persistedData.getProperty(SPMModule.SPM_INSTALL))
			buff.append(((String) persistedData.getProperty(SPMModule.SPM_LABEL)).replaceAll(
					"\n",
					"\n\t"));
		else
			buff.append("No packages will be installed\n");
		buff.append("\n");
		return buff.toString();
	}

	private void validatePath() {
		boolean packagesEnabled = true;
		boolean packagesChecked = true;
		// With no packages, the page shows a warning but stays complete, and the panel ends
		// disabled and unselected.
		if (spmLabel == null || spmLabel.isEmpty()) {
			packagesEnabled = packagesChecked = false;
			installPath.setEnabled(false);
			setMessage("No packages found for " + HWManager.getInstance().getModuleLabel(lastSeenModule) + " module",
					IMessageProvider.WARNING);
			setPageComplete(true);
		} else {
			installPath.setEnabled(true);
			setMessage(null);
			// An empty path is the only case that blocks the page.
			if (installPath.getText().isEmpty()) {
				setErrorMessage("Packages installation path can't be empty");
				setPageComplete(false);
			} else {
				setErrorMessage(null);
				setPageComplete(true);
				setMessage(null);
				File installFolder = new File(installPath.getText());
				// A path that does not exist, or that is a file, is accepted silently; only an
				// existing directory is inspected.
				if (installFolder.isDirectory()) {
					File[] subDirs = installFolder.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							if (pathname.isDirectory() && !pathname.getName().equals(".")
									&& !pathname.getName().equals("..")) {
								return true;
							}
							return false;
						}
					});
					// A null result from listFiles is treated like an empty folder. Any
					// subdirectory means the folder is only configured, with packages left
					// disabled and unselected.
					if (subDirs != null && subDirs.length != 0) {
						setMessage(
								"Selected directory is not empty.\nDeveloper Studio will be configured with this Packages path, but no new packages will be installed.",
								IMessageProvider.WARNING);
						packagesEnabled = packagesChecked = false;
					}
				}
			}
		}
		// The panel ends either enabled with every component selected or disabled with an empty
		// selection.
		packagePanel.setEnabled(packagesEnabled);
		packagePanel.setSelection(packagesChecked
				? new StructuredSelection(packagePanel.getComponents())
				: StructuredSelection.EMPTY);
	}
}
