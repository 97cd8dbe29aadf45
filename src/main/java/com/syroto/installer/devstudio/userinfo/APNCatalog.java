/*
 * Reads a comma-separated table bundled with the plug-in into a list of APNEntry objects. Each row
 * holds a country, network operator, APN, user and password. The table is read once, when
 * getInstance first creates the shared instance. Callers then read the whole list or look up one
 * entry by APN.
 */
package com.syroto.installer.devstudio.userinfo;

import com.syroto.installer.devstudio.Activator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Status;

public class APNCatalog {

	private static APNCatalog instance;
	private ArrayList<APNEntry> apnEntries;

	private APNCatalog() {
		init();
	}

	private void init() {
		apnEntries = new ArrayList<APNEntry>();
		InputStream stream = null;
		BufferedReader br = null;

		try {
			stream = Activator.getDefault().getBundle().getEntry("resources/apn.txt").openStream();
			br = new BufferedReader(new InputStreamReader(stream));

			String strLine;
			while ((strLine = br.readLine()) != null) {
				// The limit of -1 keeps trailing empty fields, so "X,Op,apn,," still yields five
				// fields with an empty user and password. Lines with any other field count are
				// skipped.
				String[] apnDetails = strLine.split(",", -1);

				if (apnDetails.length == 5) {
					apnEntries.add(new APNEntry(apnDetails[0], apnDetails[1], apnDetails[2], apnDetails[3], apnDetails[4]));
				}
			}

			stream.close();

		} catch (Exception e) {
			// If reading fails, the entries parsed so far stay in the list, which is never null.
			Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
		}
	}

	public List<APNEntry> getAPNEntries() {
		return apnEntries;
	}

	public APNEntry getAPNEntry(String apn) {
		APNEntry result = null;

		for (APNEntry apnEntry: apnEntries) {
			// Returns the first entry whose APN equals the argument, or null when none does.
			if (apnEntry.getApn().equals(apn)) {
				result = apnEntry;
				break;
			}
		}

		return result;
	}

	public static APNCatalog getInstance() {
		if (instance == null) {
			instance = new APNCatalog();
		}

		return instance;
	}

}
