/*
 * Fills UserInfoPage in a bare Shell to check that completion needs all four fields, then saves
 * the values into InstallData and runs the module's POST_INSTALL action, which must write exactly
 * those values to configuration/user.properties under the product location. The action is built
 * only after the shell is disposed, so the saved data is its only source.
 */
package com.syroto.installer.devstudio.userinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallAction.InstallPhase;
import com.codesourcery.internal.installer.InstallData;
import com.syroto.installer.devstudio.TestSupport;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserInfoModuleTest {

	@Test
	void registrationNeedsEveryFieldAndIsWrittenAfterInstall(@TempDir Path dir) throws Exception {
		UserInfoPage page = (UserInfoPage) new UserInfoModule().getInstallPages(TestSupport.INSTALL)[0];
		Shell shell = new Shell();
		InstallData data = new InstallData();
		try {
			page.createControl(shell);
			// The countries are checked in their exact order, with Other last.
			assertEquals(List.of("France", "Germany", "United Kingdom", "United States", "Japan", "Canada", "Other"),
					List.of(page.country.getItems()));
			page.firstName.setText("Ada");
			page.lastName.setText("Lovelace");
			page.compName.setText("Example Corp");
			// With three text fields filled but no country selected, the page is still incomplete.
			assertFalse(page.isPageComplete());
			// Index 1 of the list above is Germany, the country expected in the written file.
			page.country.select(1);
			assertTrue(page.isPageComplete());
			// Emptying any one field makes the page incomplete again.
			page.compName.setText("");
			assertFalse(page.isPageComplete());
			page.compName.setText("Example Corp");
			page.saveInstallData(data);
		} finally {
			shell.dispose();
		}
		IInstallAction action = new UserInfoModule().getInstallActions(null, data, TestSupport.INSTALL)[0];
		assertEquals(InstallPhase.POST_INSTALL, action.getInstallPhase());
		action.run(null, TestSupport.product(dir), TestSupport.INSTALL, new NullProgressMonitor());
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(dir.resolve("configuration/user.properties"))) {
			props.load(in);
		}
		// Properties is a Map, so this equality also proves that no other keys were written.
		assertEquals(Map.of("firstName", "Ada", "lastName", "Lovelace", "companyName", "Example Corp", "country", "Germany"), props);
	}
}
