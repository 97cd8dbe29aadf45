// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.monitoredprocess.interfaces;

/** Receives each output line of a process, on the thread reading that stream. */
public interface IMonitoredProcessListener {

	void onStdoutLine(String line);

	void onStderrLine(String line);
}
