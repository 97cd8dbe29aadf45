package com.syroto.installer.devstudio.hw;

import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.Installer;
import com.codesourcery.installer.ui.IInstallSummaryProvider;
import com.codesourcery.installer.ui.InstallWizardPage;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.drivers.DriverInfo;
import com.syroto.installer.devstudio.drivers.DriversManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.VersionedId;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Defines the HW page for the installer
 * 
 */
public class HWPage extends InstallWizardPage implements IInstallSummaryProvider {

	/** Combo box for HW selection */
	protected Combo module;

	/** Install descriptor. */
	protected static IInstallDescription des = Installer.getDefault().getInstallManager().getInstallDescription();

	/** Data persistence */
	private static IInstallData persistedData;

	/** listener used for auto validation */
	protected MyValidationListener validationListener = new MyValidationListener();

	/**
	 * Descriptor repositories and roots as they were before the first save; static so every save
	 * rebuilds from them instead of stacking driver entries.
	 */
	private static List<URI> savedMeta, savedArtf;

	private static List<IVersionedId> savedOptionalRoots, savedOptionalRootsDefaults;
	
	/**
	 * Set once the originals are captured and never reset.
	 */
	private static boolean savedPropertiesData = false;

	protected class MyValidationListener implements Listener {
		public void handleEvent(Event event) {
			// Revalidates on every combo change, so the page is complete only while a module is
			// selected.
			validateContent();
		}
	}

	/**
	 * Constructor.
	 */
	public HWPage() {
		super("HWPage", "Hardware");
	}

	@Override
	public Control createContents(Composite parent) {
		// Set area for the page
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// List the options
		Label hwDescription = new Label(area, SWT.NONE);
		hwDescription.setText("Select your hardware module from the list:");
		hwDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// add it to the UI (and make sure it's stretched
		module = new Combo(area, SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(module);
		module.setVisibleItemCount(8);

		// load module data
		loadModuleData();

		// add dynamic validation 
		module.addListener(SWT.Modify, validationListener);

		// Immediate validate
		validateContent();

		// Return the page
		return area;
	}

	/**
	 * load the module list for the combo
	 */
	private void loadModuleData() {
		// Runs on each page creation; put replaces entries, so reloading adds no duplicates.
		HWManager.getInstance().load(new NullProgressMonitor());
		for (String moduleID : HWManager.getInstance().getModulesIDList()) {
			String moduleLabel = HWManager.getInstance().getModuleLabel(moduleID);
			module.add(moduleLabel);
			// The label is both the combo text and the key to its module ID, so modules sharing a
			// label resolve to the last ID added. A null label makes Combo.add throw.
			module.setData(moduleLabel, moduleID);
		}
	}

	/**
	 * Validate the page content, making sure all the required fields are set
	 * and valid.
	 */
	public void validateContent() {
		// Manage page complete state
		setPageComplete(!module.getText().isEmpty());
	}

	@Override
	public void saveInstallData(IInstallData data) {

		// do module saves and persistency
		String mID = (String) module.getData(module.getText());
		
		// save selection
		data.setProperty(HWModule.MODULE, mID);
		// Static so getInstallSummary can read the module from the last saved data.
		HWPage.persistedData = data;
		
		// do driver properties saves 
		IInstallDescription d = saveOriginalInstallerData();
		
		// collect driver repositories and root IUs
		List<URI> repos = new ArrayList<URI>();
		List<IVersionedId> ius = new ArrayList<IVersionedId>();
		// A driver whose repo is not a valid URI is logged and skipped, and its root IU is left
		// out too because it is added after the URI.
		for(DriverInfo di : DriversManager.getInstance().getDriversForModule(mID)) {
			try {
				repos.add(new URI(di.getRepo()));
				ius.add(new VersionedId(di.getRootIU(), ""));
			} catch (URISyntaxException e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e)); 
			}
		}
		
		// override descriptor properties
		d.setMetadataRepositories(mergeLists(savedMeta, repos).toArray(new URI[0]));
		// Driver repos serve as both metadata and artifact repositories.
		d.setArtifactRepositories(mergeLists(savedArtf, repos).toArray(new URI[0]));
		d.setOptionalRoots(mergeLists(savedOptionalRoots, ius).toArray(new IVersionedId[0]));
		// Driver roots are also selected by default.
		d.setDefaultOptionalRoots(mergeLists(savedOptionalRootsDefaults, ius).toArray(new IVersionedId[0]));
		
	}
	
	/**
	 * merge two lists
	 * @param first
	 * @param second
	 * @return a new list with the elements of both lists
	 */
	private <T> List<T> mergeLists(List<T> first, List<T> second) {
		// Builds a new list, so the saved originals are never modified.
		List<T> work = new ArrayList<T>();
		work.addAll(first);
		work.addAll(second);
		return work;
	}
	
	/**
	 * backup installer data 
	 * @return the install description
	 */
	private IInstallDescription saveOriginalInstallerData() {
		IInstallDescription d = Installer.getDefault().getInstallManager().getInstallDescription();
		// Captured only on the first save; later saves would otherwise record lists already
		// holding driver entries.
		if(!savedPropertiesData){
			HWPage.savedMeta = Arrays.asList(d.getMetadataRepositories()); 
			HWPage.savedArtf = Arrays.asList(d.getArtifactRepositories()); 
			HWPage.savedOptionalRoots = Arrays.asList(d.getOptionalRoots()); 
			HWPage.savedOptionalRootsDefaults = Arrays.asList(d.getDefaultOptionalRoots()); 
			HWPage.savedPropertiesData = true;
		}
		return d;
	}

	@Override
	public String getInstallSummary() {
		StringBuffer buff= new StringBuffer();
		buff.append("<b>Selected module:</b>");
		buff.append("\n\t");
		// Needs saveInstallData to have run first; until then persistedData is null.
		buff.append("Software will be installed for " + HWManager.getInstance().getModuleLabel((String) persistedData.getProperty(HWModule.MODULE)) + " module");
		buff.append("\n\n");
		return buff.toString();
	}
}
