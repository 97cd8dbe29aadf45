// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer.actions;

import com.codesourcery.installer.IInstallAction;

/** Base of the install actions: holds the id. */
public abstract class AbstractInstallAction implements IInstallAction {
	private final String id;

	public AbstractInstallAction(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}
}
