// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.monitoredprocess.interfaces;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/** Result of a process: exit code (-1 until it ended) and its output lines. */
public interface IProcessStatus {

	int getReturnCode();

	List<String> getStdout();

	List<String> getStderr();

	String getStdoutText();

	String getStderrText();

	/** OK when the exit code is 0, else ERROR with the command, the code and the error output. */
	IStatus toIStatus();

	boolean isOk();
}
