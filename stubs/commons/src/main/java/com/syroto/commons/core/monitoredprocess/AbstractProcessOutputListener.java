// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.monitoredprocess;

import com.syroto.commons.core.monitoredprocess.interfaces.IMonitoredProcessListener;

/** Listener ignoring every line; subclasses override what they need. */
public abstract class AbstractProcessOutputListener implements IMonitoredProcessListener {

	@Override
	public void onStdoutLine(String line) {
	}

	@Override
	public void onStderrLine(String line) {
	}
}
