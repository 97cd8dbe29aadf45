/*
 * Checks that SPMManager reads a p2 metadata repository both from a zip file and over HTTP, picks
 * the top unit for a module name, and finds that unit's container and the units the container
 * holds. Each test points a new manager at its repository through the install description set by
 * TestSupport.withDescription, and captures the top unit from inside the lambda in a one-element
 * array.
 */
package com.syroto.installer.devstudio.spm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codesourcery.internal.installer.InstallManager;
import com.sun.net.httpserver.HttpServer;
import com.syroto.installer.devstudio.TestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPMManagerTest {

	@Test
	void zipRepositoryGivesOneTopUnitItsContainerAndContainedUnits(@TempDir Path dir) throws Throwable {
		// the sample repository zipped, its containers requiring a .feature.jar unit first
		String jar = "com.syroto.spm.latest.container.WP7608.feature.jar";
		// The same provided capability is turned into a requirement further down by swapping
		// "provided" for "required" and "version=" for "range=".
		String unit = "<provided namespace='org.eclipse.equinox.p2.iu' name='" + jar + "' version='1.0.0'/>";
		Path zip = dir.resolve("spm.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("content.xml"));
			// The sample content.xml of the installer folder gains a ninth unit that provides the
			// .feature.jar id, and every requires block of size 3 gains a fourth requirement on
			// it, since String.replace changes each occurrence.
			out.write(Files.readString(InstallManager.getInstallerFolder().toPath().resolve("spm/content.xml"))
					.replace("<units size='8'>", "<units size='9'><unit id='" + jar + "' version='1.0.0'><provides size='1'>"
							+ unit + "</provides><touchpoint id='null' version='0.0.0'/></unit>")
					.replace("<requires size='3'>", "<requires size='4'>" + unit.replace("provided", "required")
							.replace("version=", "range="))
					.getBytes(StandardCharsets.UTF_8));
		}
		// A new manager rather than the shared one from getInstance.
		SPMManager manager = new SPMManager();
		// A lambda cannot assign a local variable, so the unit is passed out through this array
		// slot.
		IInstallableUnit[] top = new IInstallableUnit[1];
		TestSupport.withDescription(dir, "ds.spm.repo=" + zip, () -> top[0] = manager.getTopUnitForModule("WP7608"));
		// The top unit for WP7608 resolves to the Legato feature group as its container.
		assertEquals("com.syroto.spm.legato.wp7608.ftr.feature.group", manager.getContainerUnit(top[0]).getId());
		// The contained units are checked in order: the toolchain comes before the framework.
		assertEquals(List.of("com.syroto.spm.toolchain.ftr.feature.group", "com.syroto.spm.framework.ftr.feature.group"),
				manager.getContainedUnits(top[0]).stream().map(IInstallableUnit::getId).toList());
		// HL7800 has no top unit in this repository, so the lookup fetches zero elements and
		// throws a CoreException with this message.
		assertEquals("Unexpected count for fetched elements: 0",
				assertThrows(CoreException.class, () -> manager.getTopUnitForModule("HL7800")).getMessage());
	}

	@Test
	void httpRepositoryIsReadOverHttp(@TempDir Path dir) throws Throwable {
		// The whole installer folder is served, so the repository URL ends in /spm, the folder the
		// sample content.xml sits in.
		HttpServer server = TestSupport.serve(InstallManager.getInstallerFolder().toPath());
		try {
			SPMManager manager = new SPMManager();
			IInstallableUnit[] top = new IInstallableUnit[1];
			TestSupport.withDescription(dir, "ds.spm.repo=http://127.0.0.1:" + server.getAddress().getPort() + "/spm",
					() -> top[0] = manager.getTopUnitForModule("AR7598"));
			assertEquals("com.syroto.spm.latest.container.AR7598.feature.group", top[0].getId());
		} finally {
			// The server is stopped in finally, so its port and thread are released even when an
			// assertion fails.
			server.stop(0);
		}
	}
}
