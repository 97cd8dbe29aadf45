package com.syroto.installer.devstudio.drivers;

import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.Installer;
import com.syroto.installer.devstudio.utils.PropertiesLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Maps each module ID to the drivers declared in the descriptor named by the install description
 * property ds.drivers.descriptor.
 */
public class DriversManager {

	/**
	 * singleton
	 */
	private static DriversManager instance;

	/**
	 * Created on first use; lookups return nothing until load has run.
	 */
	public static DriversManager getInstance() {
		if(instance == null) {
			instance = new DriversManager(); 
		}
		return instance;
	}

	/**
	 * Repo prefix for a path relative to the platform folder. Example: "file:./drivers" with
	 * folder "/opt/ds" becomes "file:/opt/ds/drivers".
	 */
	private static final String FILE = "file:.";
	
	/**
	 * drivers per module
	 */
	private Map<String, List<DriverInfo>> driversMap;

	/**
	 * init list
	 */
	public DriversManager() {
		driversMap = new HashMap<String,List<DriverInfo>>();
	}

	/**
	 * loader
	 * @param monitor
	 */
	public void load(IProgressMonitor monitor) {
		
		IInstallDescription id = Installer.getDefault().getInstallManager().getInstallDescription();
		
		// get drivers list descriptor
		String infoProperties = id.getProperty("ds.drivers.descriptor");
		if( infoProperties != null) {
			
			// read drivers definition
			Properties driversProperties = PropertiesLoader.getInstance().getProperties(infoProperties, monitor);
		
			// fill drivers list
			String driversList = driversProperties.getProperty("driverIDs");
			if(driversList != null) {
				// IDs are split on runs of commas, spaces or newlines. Every ID needs .module and
				// .repo entries, or a NullPointerException follows.
				for(String driverID : driversList.split(PropertiesLoader.PROPS_LIST_DELIMITERS + "+")) {
					
					String modules = driversProperties.getProperty(driverID + ".module");
					String repo = driversProperties.getProperty(driverID + ".repo");
					String iu = driversProperties.getProperty(driverID + ".iu");
					
					// mix repo with path if needed
					if(repo.contains(FILE)) {
						String relativePath = PropertiesLoader.getPlatformFolder().toString();
						repo = repo.replace(FILE, "file:" + relativePath);
					}
					
					// create and add to the list
					DriverInfo di = new DriverInfo(driverID, repo, iu);
					// One DriverInfo is shared by every module it lists, so setIU on it affects
					// all of them.
					for(String module : modules.split(PropertiesLoader.PROPS_LIST_DELIMITERS + "+")) {
						List<DriverInfo> drivers = driversMap.get(module);
						if(drivers == null) {
							drivers = new ArrayList<DriverInfo>();
							driversMap.put(module, drivers);
						}
						drivers.add(di);
					}
					
				}
			}
				
			// done
			monitor.done();
		}
	}	
	
	/**
	 * Returns a fresh list with the module's drivers first, then those under "all"; an unknown or
	 * null module yields only the common ones.
	 */
	public List<DriverInfo> getDriversForModule(String module) {
		List<DriverInfo> ret = new ArrayList<DriverInfo>();
		List<DriverInfo> toAdd;
		
		// add driver for the requested module
		toAdd = driversMap.get(module);
		if(toAdd != null) {
			ret.addAll(toAdd);
		}
		
		// add common driver
		toAdd = driversMap.get("all");
		if(toAdd != null) {
			ret.addAll(toAdd);
		}
		
		return ret;
	}
}
