/*
 * Lazily creates a single instance that starts a process through MonitoredProcessFactory and waits
 * for it. It logs the return code, stdout and stderr, then returns the code.
 */
package com.syroto.installer.devstudio.utils;

import com.syroto.commons.core.monitoredprocess.MonitoredProcessFactory;
import com.syroto.commons.core.monitoredprocess.interfaces.IMonitoredProcess;
import com.syroto.commons.core.monitoredprocess.interfaces.IMonitoredProcessListener;
import com.syroto.commons.core.monitoredprocess.interfaces.IProcessStatus;
import com.syroto.installer.devstudio.Activator;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Runs external processes used internally by the installer and keeps the
 * standard output of the last one.
 *
 */
public class ProcessRunner {

	private static ProcessRunner instance;

	/**
	 * Null until a run completes; a run that throws leaves the previous output in place.
	 */
	private List<String> lastProcessOutput;

	public static ProcessRunner getInstance() {
		if (instance == null) {
			instance = new ProcessRunner();
		}

		return instance;
	}

	public int runProcess(List<String> argsList)
	{
		// Same as the two-argument form with no listener.
		return runProcess(argsList, null);
	}

	public int runProcess(List<String> argsList, final IMonitoredProcessListener pListener)
	{
		int res;

		try
		{
			Activator.HELPER.zlogger().logInfo("Executing external process: " + StringUtils.join(argsList, " "));
			IMonitoredProcess p = MonitoredProcessFactory.createLocalProcess(argsList);
			if (pListener != null) {
				// Added before start, so the listener is in place for the whole run.
				p.addListener(pListener);
			}
			IProcessStatus s = p.start().waitFor().getStatus();
			Activator.HELPER.zlogger()
					.logInfo(String.format("Process return: %d\n\nStdout:\n%s\n\nStderr:\n%s",
							s.getReturnCode(),
							s.getStdoutText(),
							s.getStderrText()));
			res = s.getReturnCode();

			lastProcessOutput = s.getStdout();
		}
		catch (Exception e)
		{
			Activator.HELPER.zlogger().logException(e);
			// -1 stands for any exception while starting the process, waiting for it or reading
			// its status.
			res = -1;
		}

		return res;
	}

	public List<String> getLastProcessOutput() {
		return lastProcessOutput;
	}

}
