// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.monitoredprocess;

import com.syroto.commons.core.monitoredprocess.interfaces.IMonitoredProcess;

import java.util.Arrays;
import java.util.List;

/** Creates processes run on this host. */
public final class MonitoredProcessFactory {

	private MonitoredProcessFactory() {
	}

	public static IMonitoredProcess createLocalProcess(List<String> command) {
		return new LocalProcess(command);
	}

	public static IMonitoredProcess createLocalProcess(String... command) {
		return createLocalProcess(Arrays.asList(command));
	}
}
