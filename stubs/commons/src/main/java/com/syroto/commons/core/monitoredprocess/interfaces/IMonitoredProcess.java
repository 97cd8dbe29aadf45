// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.monitoredprocess.interfaces;

import java.io.IOException;

/** An external process whose output lines go to listeners. */
public interface IMonitoredProcess {

	void addListener(IMonitoredProcessListener listener);

	IMonitoredProcess start() throws IOException;

	/** Waits for the process and until all of its output has been read. */
	IMonitoredProcess waitFor() throws InterruptedException;

	IProcessStatus getStatus();
}
