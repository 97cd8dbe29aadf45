/*
 * Tests the hardware module in two ways: parsing of the hardware descriptor's module list, and the
 * module page. When the page is left, it stores the chosen module in the install data. It also
 * rebuilds the live install description, so that its repositories and optional roots are the
 * sample description's followed by one entry per driver of that module.
 */
package com.syroto.installer.devstudio.hw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.Installer;
import com.codesourcery.internal.installer.InstallData;
import com.codesourcery.internal.installer.InstallDescription;
import com.codesourcery.internal.installer.InstallManager;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.utils.InstallerUtils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HWModuleTest {

	/**
	 * Root unit ids of two drivers. The assertions below expect WP7608 to bring both and HL7800
	 * only the USB one.
	 */
	private static final String GNSS = "com.syroto.devstudio.driver.gnss", USB = "com.syroto.devstudio.driver.usb";

	@Test
	void descriptorModulesAreSplitOnCommasSpacesAndNewLines(@TempDir Path dir) throws Throwable {
		// The Java literal "\\n" writes a backslash and an n to the file, and the properties
		// format reads these as a newline inside the value. So modules holds "A1, B2", then "C3"
		// on its own line.
		Path hw = Files.writeString(dir.resolve("hw.properties"), "modules=A1, B2\\nC3\nA1.label=One\nB2.label=Two\nC3.label=Three\n");
		TestSupport.withDescription(dir, "ds.hw.descriptor=" + hw, () -> {
			HWManager manager = new HWManager();
			manager.load(new NullProgressMonitor());
			assertEquals(Set.of("A1", "B2", "C3"), Set.copyOf(manager.getModulesIDList()));
			assertEquals("Three", manager.getModuleLabel("C3"));
		});
	}

	@Test
	void leavingThePageStoresTheModuleAndRebuildsTheDescriptionWithItsDrivers() throws Exception {
		// Loads the drivers module, and with it the drivers descriptor, before the page looks up
		// drivers.
		TestSupport.drivers();
		HWPage page = (HWPage) new HWModule().getInstallPages(TestSupport.INSTALL)[0];
		Shell shell = new Shell();
		InstallData data = new InstallData();
		// Holds the live description; the page changes it and the test compares it after each
		// save.
		IInstallDescription d = Installer.getDefault().getInstallManager().getInstallDescription();
		try {
			page.createControl(shell);
			assertEquals(Set.of("WP7608 (LTE)", "AR7598 (automotive)", "HL7800 (LTE-M)"), Set.of(page.module.getItems()));
			// The page stays incomplete until a module is chosen.
			assertFalse(page.isPageComplete());
			page.module.select(page.module.indexOf("WP7608 (LTE)"));
			assertTrue(page.isPageComplete());
			page.saveInstallData(data);
			assertEquals("WP7608", data.getProperty(HWModule.MODULE));
			assertTrue(page.getInstallSummary().contains("Software will be installed for WP7608 (LTE) module"));
			assertRebuilt(d, GNSS, USB);
			assertNotNull(InstallerUtils.getComponent(GNSS));
			// Choosing another module replaces the previous drivers' entries rather than adding to
			// them. GNSS disappears from the roots and from the component lookup.
			page.module.select(page.module.indexOf("HL7800 (LTE-M)"));
			page.saveInstallData(data);
			assertRebuilt(d, USB);
			assertNull(InstallerUtils.getComponent(GNSS));
		} finally {
			shell.dispose();
		}
	}

	/** Checks each list of the description is the sample description's followed by the drivers' entries. */
	private static void assertRebuilt(IInstallDescription d, String... roots) throws Exception {
		// Reads the installer folder's description file again, which gives the lists without any
		// driver entries.
		IInstallDescription sample = new InstallDescription(new File(InstallManager.getInstallerFolder(), InstallManager.DESCRIPTION_FILE));
		Object[] repos = new Object[roots.length];
		// Each driver adds the installer folder's drivers directory to both repository lists. The
		// same File fills every slot.
		Arrays.fill(repos, new File(InstallManager.getInstallerFolder(), "drivers"));
		assertEquals(list(sample.getMetadataRepositories(), repos), list(d.getMetadataRepositories()));
		assertEquals(list(sample.getArtifactRepositories(), repos), list(d.getArtifactRepositories()));
		assertEquals(list(sample.getOptionalRoots(), roots), list(d.getOptionalRoots()));
		assertEquals(list(sample.getDefaultOptionalRoots(), roots), list(d.getDefaultOptionalRoots()));
	}

	/** @return the items as files (repositories) and ids (roots) */
	private static List<Object> list(Object[] items, Object... added) {
		List<Object> l = new ArrayList<>();
		for (Object o : items) {
			// Normalizes entries so the lists compare by value. URIs become Files and versioned
			// ids become their id strings. For example, a file: URI of the drivers folder then
			// equals new File(folder, "drivers").
			l.add(o instanceof URI ? new File((URI) o) : o instanceof IVersionedId ? ((IVersionedId) o).getId() : o);
		}
		l.addAll(Arrays.asList(added));
		return l;
	}
}
