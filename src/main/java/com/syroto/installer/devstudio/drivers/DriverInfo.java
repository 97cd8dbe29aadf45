package com.syroto.installer.devstudio.drivers;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Driver entry from the drivers descriptor. ID, repo and root IU are fixed at construction; the p2
 * unit is attached later through setIU.
 */
public class DriverInfo {

	private String ID, repo, rootIU;

	private IInstallableUnit iu;

	public DriverInfo(String ID, String repo, String rootIU) {
		this.ID = ID;
		this.repo = repo;
		this.rootIU = rootIU;
	}

	/**
	 * @return the ID
	 */
	public String getID() {
		return ID;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		// Needs setIU first, as do the path, exe and args getters. Example: name "USB", version
		// 1.0.0 gives "USB (version 1.0.0)".
		return new StringBuilder(String.valueOf(getIU().getProperty("org.eclipse.equinox.p2.name")))
			.append(" (version ")
			.append(getIU().getVersion())
			.append(")")
			.toString();
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return getIU().getProperty("path");
	}

	/**
	 * @return the exe name
	 */
	public String getExeName() {
		return getIU().getProperty("exeName");
	}
	
	/**
	 * @return the args
	 */
	public String getArgs() {
		return getIU().getProperty("args");
	}
	/**
	 * @return the repo
	 */
	public String getRepo() {
		return repo;
	}

	/**
	 * @return the rootIU
	 */
	public String getRootIU() {
		return rootIU;
	}

	/**
	 * @return the iu
	 */
	public IInstallableUnit getIU() {
		return iu;
	}

	/**
	 * @param iu the iu to set
	 */
	public void setIU(IInstallableUnit iu) {
		this.iu = iu;
	}

}
