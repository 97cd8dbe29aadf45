/*
 * Holds state shared across the installer. It defines the key names used by the native component
 * steps and a static map where one step records results for others to read. It also looks up
 * installable components by a fragment of their id.
 */
package com.syroto.installer.devstudio.utils;

import com.codesourcery.installer.ui.IInstallComponent;
import com.codesourcery.internal.installer.RepositoryManager;

import java.util.HashMap;
import java.util.Map;

public final class InstallerUtils
{
	public static final String VBOX_COMPONENT = "vbox";

	public static final String INSTALL_DATA_VBOX_INSTALL_REQUESTED = "INSTALL_DATA_VBOX_INSTALL_REQUESTED";
	public static final String INSTALL_DATA_VBOX_DOWNLOAD_OK = "INSTALL_DATA_VBOX_DOWNLOAD_OK";
	public static final String INSTALL_DATA_VBOX_INSTALL_OK = "INSTALL_DATA_VBOX_INSTALL_OK";

	public static final String INSTALL_DATA_SPM_INSTALL_REQUESTED = "INSTALL_DATA_SPM_INSTALL_REQUESTED";
	public static final String INSTALL_DATA_SPM_INSTALL_OK = "INSTALL_DATA_SPM_INSTALL_OK";
	public static final String INSTALL_DATA_SPM_SDK_NAME = "INSTALL_DATA_SPM_SDK_NAME";

	/**
	 * Shared by every caller for the whole run. Values are Booleans or Strings, read back with the
	 * typed getters below.
	 */
	public static Map<String, Object> recordedInstallData = new HashMap<String, Object>();

	/**
	 * Retrieves a specific component from those available for installation.
	 * 
	 * @param name Name of the component
	 * @return IInstallComponent matching the searched name
	 */
	public static IInstallComponent getComponent(String name)
	{
		for (IInstallComponent ic : RepositoryManager.getDefault().getInstallComponents())
		{
			// The id is lowercased but the name is used as given, so only a lowercase name can
			// match. The first match in repository order wins, and null means none matched.
			if (ic.getInstallUnit().getId().toLowerCase().contains(name))
			{
				return ic;
			}
		}

		return null;
	}

	public static void recordInstallData(String key, Object data)
	{
		recordedInstallData.put(key, data);
	}

	public static boolean checkInstallBooleanData(String key)
	{
		Object value = recordedInstallData.get(key);
		// An absent key counts as false; a value that is not a Boolean raises ClassCastException.
		return value == null ? false : ((Boolean) value).booleanValue();
	}

	public static String checkInstallStringData(String key)
	{
		Object value = recordedInstallData.get(key);
		return value == null ? null : (String) value;
	}

}
