// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.codesourcery.installer.IInstallData;

/** The install data; its String and Boolean values can be saved and reloaded (uninstall). */
public class InstallData implements IInstallData {
	private final Map<String, Object> values = new HashMap<>();

	@Override
	public synchronized Object getProperty(String name) {
		return values.get(name);
	}

	@Override
	public synchronized void setProperty(String name, Object value) {
		values.put(name, value);
	}

	/** Saves the String and Boolean values; Booleans are written as true/false. */
	public synchronized void save(File file) throws IOException {
		Properties props = new Properties();
		values.forEach((k, v) -> {
			if (v instanceof String || v instanceof Boolean)
				props.setProperty(k, v.toString());
		});
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			props.store(out, "Install data");
		}
	}

	/** Loads values saved by {@link #save(File)}; "true" and "false" come back as Boolean. */
	public synchronized void load(File file) throws IOException {
		Properties props = new Properties();
		try (Reader in = new FileReader(file)) {
			props.load(in);
		}
		for (String k : props.stringPropertyNames()) {
			String v = props.getProperty(k);
			values.put(k, "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
		}
	}
}
