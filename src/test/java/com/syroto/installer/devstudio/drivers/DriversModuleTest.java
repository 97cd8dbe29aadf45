/*
 * Tests the drivers support in two ways: reading a drivers descriptor, and the drivers install
 * action for one module. The install action runs on install and on uninstall with a stub
 * installable unit put in place of the USB driver's unit.
 */
package com.syroto.installer.devstudio.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.internal.installer.InstallData;
import com.syroto.installer.devstudio.TestSupport;
import com.syroto.installer.devstudio.hw.HWModule;
import com.syroto.installer.devstudio.utils.PropertiesLoader;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriversModuleTest {

	/**
	 * Serves as the unit's exeName and as the name of the copy that uninstall must delete from the
	 * product folder.
	 */
	private static final String INSTALLER = "driver-installer.sh";

	@Test
	void moduleDriversComeBeforeThoseOfAllWithFileDotInTheInstallerFolder(@TempDir Path dir) throws Throwable {
		// Defines two drivers: a applies to every module, and m applies to M1 and M2 and has a
		// relative file: repository.
		Path descriptor = Files.writeString(dir.resolve("drivers.properties"), "driverIDs=a, m\na.module=all\na.repo=http://h/r\n"
				+ "m.module=M1, M2\nm.repo=file:./drivers\n");
		TestSupport.withDescription(dir, "ds.drivers.descriptor=" + descriptor, () -> {
			DriversManager manager = new DriversManager();
			manager.load(new NullProgressMonitor());
			List<DriverInfo> drivers = manager.getDriversForModule("M2");
			// For M2, the module's own driver m comes before the shared driver a, even though a is
			// listed first in driverIDs.
			assertEquals(List.of("m", "a"), drivers.stream().map(DriverInfo::getID).toList());
			// The relative file:./drivers repository resolves against the platform folder.
			assertEquals(PropertiesLoader.getPlatformFolder().append("drivers").toFile(), new File(URI.create(drivers.get(0).getRepo())));
			assertEquals("http://h/r", drivers.get(1).getRepo());
			// A module with no driver of its own gets only the "all" driver.
			assertEquals(List.of(drivers.get(1)), manager.getDriversForModule("M3"));
		});
	}

	@Test
	void tickedDriverInstallerOfTheInstallerFolderRunsWithItsArgsAndUninstallDeletesTheFetchedOne(@TempDir Path dir) throws Exception {
		// work[0] holds the total given to beginTask and work[1] the sum of the work reported. The
		// assertions below therefore check that the action reports exactly its total of 1.
		double[] work = new double[2];
		IProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				work[0] = totalWork;
			}

			@Override
			public void internalWorked(double worked) {
				work[1] += worked;
			}
		};
		// The install should show no dialog and should leave driver-usb.installed in dir, which
		// follows from the args dir and usb.
		assertEquals(List.of(), run(TestSupport.INSTALL, "file:drivers/" + INSTALLER, dir, monitor));
		assertTrue(Files.isRegularFile(dir.resolve("driver-usb.installed")));
		assertEquals(1, work[0]);
		assertEquals(1, work[1], 1e-6);
		// A file with the installer's name in the product folder is what uninstall is expected to
		// delete.
		Path fetched = Files.writeString(dir.resolve(INSTALLER), "fetched");
		run(TestSupport.UNINSTALL, "file:drivers/" + INSTALLER, dir, new NullProgressMonitor());
		assertFalse(Files.exists(fetched));
	}

	/**
	 * Runs the drivers action for module WP7608 with only the "all" driver usb ticked, its unit giving the installer path
	 * and the args "<dir> usb"; the product is in dir.
	 *
	 * @return the titles of the dialogs shown
	 */
	private static List<String> run(IInstallMode mode, String path, Path dir, IProgressMonitor monitor) throws Exception {
		// The shared module has been built, so DriversManager.getInstance() already holds the
		// descriptor's drivers.
		DriversModule module = TestSupport.drivers();
		DriverInfo usb = DriversManager.getInstance().getDriversForModule("all").get(0);
		// The usb DriverInfo belongs to a shared singleton, so its unit is restored in finally to
		// keep other tests unaffected.
		IInstallableUnit previous = usb.getIU();
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId(usb.getRootIU());
		unit.setVersion(Version.create("1.0.0"));
		unit.setProperty(IInstallableUnit.PROP_NAME, "USB driver");
		unit.setProperty("path", path);
		unit.setProperty("exeName", INSTALLER);
		unit.setProperty("args", dir + " usb");
		InstallData data = new InstallData();
		data.setProperty(HWModule.MODULE, "WP7608");
		data.setProperty(DriversModule.DRIVER_PREFIX + "gnss", false);
		data.setProperty(DriversModule.DRIVER_PREFIX + "usb", true);
		IInstallAction action = module.getInstallActions(null, data, mode)[0];
		usb.setIU(MetadataFactory.createInstallableUnit(unit));
		try {
			return TestSupport.runClosingDialogs(() -> {
				action.run(null, TestSupport.product(dir), mode, monitor);
				return null;
			});
		} finally {
			usb.setIU(previous);
		}
	}
}
