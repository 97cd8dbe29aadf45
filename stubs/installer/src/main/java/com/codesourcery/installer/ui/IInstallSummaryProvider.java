// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.installer.ui;

/** A page adding text to the summary page; <b>..</b> is shown bold. */
public interface IInstallSummaryProvider {
	String getInstallSummary();
}
