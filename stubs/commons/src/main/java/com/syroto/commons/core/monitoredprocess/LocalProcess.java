// Stand-in for the maker's commons library, written for this project.
package com.syroto.commons.core.monitoredprocess;

import com.syroto.commons.core.monitoredprocess.interfaces.IMonitoredProcess;
import com.syroto.commons.core.monitoredprocess.interfaces.IMonitoredProcessListener;
import com.syroto.commons.core.monitoredprocess.interfaces.IProcessStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** A ProcessBuilder process; each stream read by a thread, every line kept and passed on. */
class LocalProcess implements IMonitoredProcess, IProcessStatus {

	private final List<String> command;
	private final List<IMonitoredProcessListener> listeners = new CopyOnWriteArrayList<>();
	private final List<String> stdout = Collections.synchronizedList(new ArrayList<>());
	private final List<String> stderr = Collections.synchronizedList(new ArrayList<>());
	private Process process;
	private Thread outReader, errReader;
	private volatile int returnCode = -1;

	LocalProcess(List<String> command) {
		this.command = new ArrayList<>(command);
	}

	@Override
	public void addListener(IMonitoredProcessListener listener) {
		listeners.add(listener);
	}

	@Override
	public IMonitoredProcess start() throws IOException {
		process = new ProcessBuilder(command).start();
		// Nothing is written to the process; closing its input keeps readers of stdin from waiting.
		process.getOutputStream().close();
		outReader = read(process.getInputStream(), stdout, false);
		errReader = read(process.getErrorStream(), stderr, true);
		return this;
	}

	private Thread read(InputStream in, List<String> lines, boolean err) {
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
				for (String line; (line = r.readLine()) != null;) {
					lines.add(line);
					for (IMonitoredProcessListener l : listeners) {
						try { // a failing listener must not stop the reading (the process could block)
							if (err) l.onStderrLine(line); else l.onStdoutLine(line);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) { // stream closed: nothing more to read
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Override
	public IMonitoredProcess waitFor() throws InterruptedException {
		if (process == null)
			throw new IllegalStateException("Process not started: " + command);
		returnCode = process.waitFor();
		outReader.join();
		errReader.join();
		return this;
	}

	@Override
	public IProcessStatus getStatus() {
		return this;
	}

	@Override
	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public List<String> getStdout() {
		return List.copyOf(stdout);
	}

	@Override
	public List<String> getStderr() {
		return List.copyOf(stderr);
	}

	@Override
	public String getStdoutText() {
		return String.join("\n", getStdout());
	}

	@Override
	public String getStderrText() {
		return String.join("\n", getStderr());
	}

	@Override
	public boolean isOk() {
		return returnCode == 0;
	}

	@Override
	public IStatus toIStatus() {
		String id = "com.syroto.commons.core", msg = "Command " + String.join(" ", command) + " exited with code " + returnCode;
		if (isOk())
			return new Status(IStatus.OK, id, msg);
		String err = getStderrText();
		return new Status(IStatus.ERROR, id, err.isEmpty() ? msg : msg + ":\n" + err);
	}
}
