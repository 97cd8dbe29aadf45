package com.syroto.installer.devstudio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor keeping the task names it is given.
 */
public class TaskRecorder extends NullProgressMonitor {

	public final List<String> tasks = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void setTaskName(String name) {
		tasks.add(name);
	}
}
