package com.syroto.installer.devstudio.spm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.codesourcery.installer.Installer;
import com.codesourcery.internal.installer.InstallManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPMManagerTest {

	@Test
	void zipRepositoryGivesOneTopUnitItsContainerAndContainedUnits(@TempDir Path dir) throws Exception {
		// the sample repository zipped, its containers requiring a .feature.jar unit first
		String jar = "com.syroto.spm.latest.container.WP7608.feature.jar";
		String unit = "<provided namespace='org.eclipse.equinox.p2.iu' name='" + jar + "' version='1.0.0'/>";
		Path zip = dir.resolve("spm.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("content.xml"));
			out.write(Files.readString(InstallManager.getInstallerFolder().toPath().resolve("spm/content.xml"))
					.replace("<units size='8'>", "<units size='9'><unit id='" + jar + "' version='1.0.0'><provides size='1'>"
							+ unit + "</provides><touchpoint id='null' version='0.0.0'/></unit>")
					.replace("<requires size='3'>", "<requires size='4'>" + unit.replace("provided", "required")
							.replace("version=", "range="))
					.getBytes(StandardCharsets.UTF_8));
		}
		SPMManager manager = new SPMManager();
		IInstallableUnit top;
		describe("ds.spm.repo", zip.toString());
		try {
			top = manager.getTopUnitForModule("WP7608");
		} finally {
			describe();
		}
		assertEquals("com.syroto.spm.legato.wp7608.ftr.feature.group", manager.getContainerUnit(top).getId());
		assertEquals(List.of("com.syroto.spm.toolchain.ftr.feature.group", "com.syroto.spm.framework.ftr.feature.group"),
				manager.getContainedUnits(top).stream().map(IInstallableUnit::getId).toList());
		assertEquals("Unexpected count for fetched elements: 0",
				assertThrows(CoreException.class, () -> manager.getTopUnitForModule("HL7800")).getMessage());
	}

	/**
	 * Loads the sample description with the given key/value pairs changed, or, with none, the sample itself
	 * again; the install location is kept.
	 */
	static void describe(String... keyValues) throws Exception {
		InstallManager installManager = Installer.getDefault().getInstallManager();
		IPath location = installManager.getInstallLocation();
		File sample = new File(InstallManager.getInstallerFolder(), InstallManager.DESCRIPTION_FILE);
		File changed = new File(InstallManager.getInstallerFolder(), "changed-" + InstallManager.DESCRIPTION_FILE);
		Properties props = new Properties();
		try (Reader in = new FileReader(sample)) {
			props.load(in);
		}
		for (int i = 0; i < keyValues.length; i += 2)
			props.setProperty(keyValues[i], keyValues[i + 1]);
		try (Writer out = new FileWriter(changed)) {
			props.store(out, null);
		}
		installManager.loadInstallDescription(keyValues.length == 0 ? sample : changed);
		installManager.setInstallLocation(location);
		changed.delete();
	}
}
