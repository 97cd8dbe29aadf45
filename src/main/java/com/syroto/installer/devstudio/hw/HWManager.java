package com.syroto.installer.devstudio.hw;

import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.Installer;
import com.syroto.installer.devstudio.utils.PropertiesLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Maps module IDs to display labels read from the descriptor named by ds.hw.descriptor.
 */
public class HWManager {

	/**
	 * singleton
	 */
	private static HWManager instance;

	public static HWManager getInstance() {
		if(instance == null) {
			instance = new HWManager(); 
		}
		return instance;
	}


	/**
	 * modules for HW selection
	 */
	private Map<String,String> modulesMap;

	/**
	 * init list
	 */
	public HWManager() {
		// HashMap, so getModulesIDList order is not the order given in the descriptor.
		modulesMap = new HashMap<String,String>();
	}

	/**
	 * loader
	 * @param monitor
	 */
	public void load(IProgressMonitor monitor) {
		IInstallDescription des = Installer.getDefault().getInstallManager().getInstallDescription();
		
		// read hw modules descriptor
		String infoProperties = des.getProperty("ds.hw.descriptor");
		if( infoProperties != null) {
			
			// read module definition
			Properties hwProps = PropertiesLoader.getInstance().getProperties(infoProperties, monitor);
		
			// fill module list
			String modulesList = hwProps.getProperty("modules");
			if(modulesList != null) {
				// IDs are split on runs of commas, spaces or newlines; an ID without a .label entry maps
				// to null.
				for(String moduleID : modulesList.split(PropertiesLoader.PROPS_LIST_DELIMITERS + "+")) {
					String moduleLabel = hwProps.getProperty(moduleID + ".label");
					modulesMap.put(moduleID, moduleLabel);
				}
			}
		}
	}

	/**
	 * @return the modulesIDList
	 */
	public Collection<String> getModulesIDList() {
		// Live key view, not a copy; a later load changes it.
		return modulesMap.keySet();
	}

	/**
	 * @param ID
	 * @return the module label
	 */
	public String getModuleLabel(String ID) {
		return modulesMap.get(ID);
	}
	
	
}
