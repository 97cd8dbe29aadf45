// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer;

/** Values the pages store for the actions. */
public interface IInstallData {
	Object getProperty(String name);

	void setProperty(String name, Object value);
}
