/*
 * Drives SPMPage inside a real JFace WizardDialog to check what it lists for a module, the default
 * packages path, the checks on that path and the install summary. openPage points the install
 * manager at a temporary folder, loads the hardware list, clears the page's static lastSeenModule,
 * hosts the page in a wizard that does nothing on finish, builds the dialog, and enters the page
 * with a module set under "ds.module". load then runs the SWT event loop until the page's loading
 * job marks the page complete or a minute passes. panel reaches the ComponentsPanel through the
 * first item of the page's ExpandBar.
 */
package com.syroto.installer.devstudio.spm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.Installer;
import com.codesourcery.installer.ui.IInstallComponent;
import com.codesourcery.internal.installer.InstallData;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.hw.HWManager;
import com.syroto.installer.devstudio.utils.InstallerUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPMPageTest {

	@Test
	void pageListsTheContainerWithItsPackagesAndChecksThePath(@TempDir Path dir) throws Exception {
		IInstallData data = new InstallData();
		SPMPage page = openPage(dir, data, "WP7608");
		try {
			ComponentsPanel panel = panel(page);
			IInstallComponent[] listed = panel.getComponents();
			// WP7608 yields a single component, the container, with its packages given in the
			// description.
			assertEquals(1, listed.length);
			assertEquals("Legato for WP7608", listed[0].getName());
			// Each contained unit appears as "Name (version)" followed by a newline, the last one
			// included.
			assertEquals("Toolchain (4.9.1)\nFramework (16.10.1)\n", listed[0].getDescription());
			// The single component starts out selected.
			assertEquals(1, panel.getSelection().size());
			// Once listed, the SDK name and the container's version are recorded for other parts
			// of the installer.
			assertEquals("Legato for WP7608 (16.10.1)",
					InstallerUtils.checkInstallStringData(InstallerUtils.INSTALL_DATA_SPM_SDK_NAME));
			// The default path is the folder Packages under the install location that openPage
			// set.
			String path = dir.resolve("Packages").toString();
			assertEquals(path, page.installPath.getText());
			// Saving stores the top unit itself under SPM_IU, not its container.
			page.saveInstallData(data);
			assertEquals("com.syroto.spm.latest.container.WP7608.feature.group",
					((IInstallableUnit) data.getProperty(SPMModule.SPM_IU)).getId());
			assertEquals("<b>Packages:</b>\n\tPackages path will be configured to <b>" + path
					+ "</b>\n\tLegato for WP7608 (16.10.1)\n\t\tToolchain (4.9.1)\n\t\tFramework (16.10.1)\n\t\n",
					page.getInstallSummary());

			// An empty path is an error and blocks the page.
			page.installPath.setText("");
			assertEquals("Packages installation path can't be empty", page.getErrorMessage());
			assertFalse(page.isPageComplete());

			// A non-empty Packages folder means the page still completes but installs nothing: the
			// panel is disabled and its selection cleared, while the path controls stay usable so
			// the user can choose another folder.
			Files.createDirectories(dir.resolve("Packages/old"));
			page.installPath.setText(path);
			assertTrue(page.getMessage().startsWith("Selected directory is not empty."));
			assertTrue(page.isPageComplete() && !panel.getEnabled() && panel.getSelection().isEmpty());
			assertTrue(page.installPath.getEnabled() && page.installBrowser.getEnabled());
			// With no selection, the summary keeps the path line but states that no packages will
			// be installed.
			page.saveInstallData(data);
			assertEquals("<b>Packages:</b>\n\tPackages path will be configured to <b>" + path
					+ "</b>\n\tNo packages will be installed\n\n", page.getInstallSummary());
			// Moving to a folder that does not exist re-enables the panel and selects the
			// component again.
			page.installPath.setText(dir.resolve("New").toString());
			assertTrue(panel.getEnabled() && panel.getSelection().size() == 1);
		} finally {
			// Closing the shell in finally disposes the dialog even when an assertion fails, so
			// the next test starts without it.
			page.getWizard().getContainer().getShell().close();
		}
	}

	@Test
	void moduleWithoutPackagesWarnsAfterAnotherModule(@TempDir Path dir) throws Exception {
		IInstallData data = new InstallData();
		SPMPage page = openPage(dir, data, "AR7598");
		try {
			// Re-entering the page with another module makes it load again, as after going back to
			// the Hardware page.
			data.setProperty("ds.module", "HL7800");
			load(page, data);
			// A module without packages still lets the page complete, with a warning rather than
			// an error.
			assertTrue(page.isPageComplete());
			assertEquals("No packages found for HL7800 (LTE-M) module", page.getMessage());
			assertEquals(IMessageProvider.WARNING, page.getMessageType());
			assertEquals(0, panel(page).getComponents().length);
			// After the HL7800 load no SDK name is present in the recorded install data.
			assertNull(InstallerUtils.checkInstallStringData(InstallerUtils.INSTALL_DATA_SPM_SDK_NAME));
		} finally {
			page.getWizard().getContainer().getShell().close();
		}
	}

	/** The page of SPMModule in a wizard dialog, entered with the module chosen on the Hardware page. */
	private static SPMPage openPage(Path location, IInstallData data, String module) throws InterruptedException {
		// The install location is the base for the page's default Packages path.
		Installer.getDefault().getInstallManager().setInstallLocation(new org.eclipse.core.runtime.Path(location.toString()));
		HWManager.getInstance().load(new NullProgressMonitor());
		// The field is static, so a module seen by an earlier test would otherwise carry over into
		// this one.
		SPMPage.lastSeenModule = null;
		SPMPage page = (SPMPage) new SPMModule().getInstallPages(TestSupport.INSTALL)[0];
		// Wizard is abstract and needs performFinish; the dialog is never finished here.
		Wizard wizard = new Wizard() {
			@Override
			public boolean performFinish() {
				return true;
			}
		};
		wizard.addPage(page);
		// create builds the page's controls without opening the dialog, so the test keeps control
		// of the event loop.
		new WizardDialog(null, wizard).create();
		data.setProperty("ds.module", module);
		load(page, data);
		return page;
	}

	/** Enters the page and runs the UI until its loading job has completed it (or a minute has passed). */
	private static void load(SPMPage page, IInstallData data) throws InterruptedException {
		page.setActive(data);
		Display display = Display.getDefault();
		// The loop sleeps 10 ms whenever no event is pending; on timeout it returns quietly and
		// the caller's assertions fail instead.
		for (long end = System.currentTimeMillis() + 60000; !page.isPageComplete() && System.currentTimeMillis() < end;)
			if (!display.readAndDispatch())
				Thread.sleep(10);
	}

	private static ComponentsPanel panel(SPMPage page) {
		return (ComponentsPanel) ((ExpandBar) page.componentContainer.getContent()).getItem(0).getControl();
	}
}
